package com.tormetia.asm.views;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.tormetia.asm.MokiASM;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Stack;

/**
 * The settings screen a host app opens: the groups of the settings document and Enrollment in a
 * list, rebuilt when a pull finishes. In landscape a chosen group is shown beside the list, in portrait by
 * AppSettingsHolderActivity. Each level of settings (a group, then the Panes opened from it) is an
 * AppSettingsFragment on the fragments stack, with a crumb of its title. Edited values are pushed
 * when the screen is paused.
 */
public class AppSettingsActivity extends IDialogActivity implements OnSettingClickedListener {
    FrameLayout detailsFrame;
    int containerid;
    Stack<AppSettingsFragment> fragments = new Stack<AppSettingsFragment>();
    EnrollmentFragment enrollment;
    boolean enrollmentShowing;
    FragmentManager fragmentManager;

    JSONArray groups;
    ArrayList<String> titles = new ArrayList<String>();
    GroupListAdapter groupAdapter;
    JSONObject settings;
    String pushedSettings;
    JSONArray settingsArray;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fragmentManager = getFragmentManager();
        // The holder builds its own screen after this.
        if (this instanceof AppSettingsHolderActivity) {
            return;
        }

        setContentView(getResources().getIdentifier("app_settings_activity", "layout", getPackageName()));
        main = findViewById(id("mainview"));

        showGroups();
        groupAdapter = new GroupListAdapter(this, getResources().getIdentifier("group_list_item", "layout", getPackageName()), titles);
        ListView groupList = findViewById(id("group_list"));
        groupList.setAdapter(groupAdapter);
        groupList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                groupChosen(position);
            }
        });

        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            detailsFrame = findViewById(id("details"));
            containerid = detailsFrame.getId();
            groupChosen(groupAdapter.getSelected());
        }
        registerOwnReceiver(this, pullFinished, new IntentFilter(MokiASM.NOTIFICATION_PULL_FINISHED));
    }

    /**
     * Registers a receiver that only this app's own broadcasts reach, where the system allows that
     * (API 33 on).
     */
    static void registerOwnReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= 33) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The holder does not register the receiver.
        if (groupAdapter != null) {
            unregisterReceiver(pullFinished);
        }
    }

    /**
     * Lists the stored document's group titles, then Enrollment.
     */
    void showGroups() {
        groups = MokiASM.sharedInstance().getSettings().optJSONArray("Groups");
        if (groups == null) {
            groups = new JSONArray();
        }
        titles.clear();
        for (int i = 0; i < groups.length(); i++) {
            titles.add(groups.optJSONObject(i).optString("Title"));
        }
        titles.add("Enrollment");
        // The adapter hides the last row and keeps it from being chosen.
        titles.add("");
    }

    BroadcastReceiver pullFinished = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Enrollment, when it is the selected row, stays selected after the new groups.
            boolean enrollmentSelected = groupAdapter.getSelected() == groups.length();
            showGroups();
            if (enrollmentSelected) {
                groupAdapter.setSelected(groups.length());
            }
            groupAdapter.notifyDataSetChanged();
        }
    };

    private int id(String name) {
        return getResources().getIdentifier(name, "id", getPackageName());
    }

    private BreadCrumbFragment crumbs() {
        return (BreadCrumbFragment) fragmentManager.findFragmentById(id("breadcrumbs"));
    }

    /**
     * A group's position, or the Enrollment entry after the groups.
     */
    void groupChosen(int position) {
        groupAdapter.setSelected(position);
        groupAdapter.notifyDataSetChanged();
        JSONObject group = groups.optJSONObject(position);

        // In landscape the values shown stay the same object, so edits in several groups add up.
        JSONObject values = settings;
        if (values == null) {
            values = MokiASM.sharedInstance().getSettings().optJSONObject("Values");
        }

        if (detailsFrame == null) {
            Intent intent = new Intent(this, AppSettingsHolderActivity.class);
            if (group == null) {
                intent.putExtra("enrollment", true);
            } else {
                intent.putExtra("group", group.toString());
                intent.putExtra("settings", values.toString());
            }
            startActivity(intent);
            return;
        }

        crumbs().clear();
        if (group == null) {
            crumbs().pushCrumb("Enrollment");
            showEnrollment();
        } else {
            clearFragments();
            setSettings(values);
            setHeaderText(group.optString("Title"));
            setSettingsArray(group.optJSONArray("Settings"));
            showSettings();
            crumbs().pushCrumb(group.optString("Title"));
        }
    }

    /**
     * Removes every level above the first.
     */
    public void popToFirst() {
        if (fragments.size() > 1) {
            removeFragment(fragmentManager, fragmentManager.beginTransaction(), 1);
        }
    }

    /**
     * The values object the next levels show and edit.
     */
    public void setSettings(JSONObject settings) {
        if (this.settings != settings) {
            pushedSettings = settings == null ? null : settings.toString();
        }
        this.settings = settings;
    }

    public void setHeaderText(String text) {
        ((AppSettingsHolderFragment) fragmentManager.findFragmentById(id("app_settings_holder_fragment"))).setHeaderText(text);
    }

    /**
     * The setting definitions showSettings shows next.
     */
    public void setSettingsArray(JSONArray settingsArray) {
        this.settingsArray = settingsArray;
    }

    /**
     * Shows the settings array as the next level. The first level replaces whatever the details
     * frame held (enrollment too); later levels hide the one below.
     */
    public void showSettings() {
        AppSettingsFragment fragment = new AppSettingsFragment();
        fragment.setSettings(settings);
        fragment.setOnSettingClickedListener(this);
        fragment.setSettingsArray(settingsArray);

        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        if (fragments.isEmpty()) {
            fragmentTransaction.replace(containerid, fragment);
            enrollment = null;
            enrollmentShowing = false;
        } else {
            fragmentTransaction.hide(fragments.peek());
            fragmentTransaction.add(containerid, fragment);
        }
        fragments.push(fragment);
        fragmentTransaction.commitAllowingStateLoss();
        fragmentManager.executePendingTransactions();
    }

    public void showEnrollment() {
        enrollmentShowing = true;
        setHeaderText("Enrollment Details");

        clearFragments();
        if (enrollment == null) {
            enrollment = new EnrollmentFragment();
            fragmentManager.beginTransaction().replace(containerid, enrollment).commitAllowingStateLoss();
            fragmentManager.executePendingTransactions();
        }
    }

    /**
     * Removes every level; the crumbs stay.
     */
    public void clearFragments() {
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        while (!fragments.isEmpty()) {
            fragmentTransaction.remove(fragments.pop());
        }
        fragmentTransaction.commitAllowingStateLoss();
        fragmentManager.executePendingTransactions();
    }

    /**
     * Removes the level at index and those above it with their crumbs, and shows the level below.
     */
    public void removeFragment(FragmentManager fragmentManager, FragmentTransaction fragmentTransaction, int index) {
        BreadCrumbFragment crumbs = crumbs();
        while (fragments.size() > index) {
            fragmentTransaction.remove(fragments.pop());
            crumbs.popCrumb();
        }
        if (!fragments.isEmpty()) {
            fragmentTransaction.show(fragments.peek());
        }
        fragmentTransaction.commitAllowingStateLoss();
        fragmentManager.executePendingTransactions();
        if (crumbs.count() > 0) {
            setHeaderText(crumbs.peekCrumb());
        }
    }

    /**
     * One level up, or closes the screen at the first level.
     */
    public void backClicked(View v) {
        if (fragments.size() <= 1) {
            finish();
        } else {
            removeFragment(fragmentManager, fragmentManager.beginTransaction(), fragments.size() - 1);
        }
    }

    /**
     * A Pane opens its settings as the next level.
     */
    @Override
    public void onSettingClicked(JSONObject setting) {
        if ("Pane".equals(setting.optString("Type"))) {
            setHeaderText(setting.optString("Title"));
            setSettingsArray(setting.optJSONArray("Settings"));
            showSettings();
            crumbs().pushCrumb(setting.optString("Title"));
        }
    }

    /**
     * Pushes the values when they were changed since they were set or last pushed.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (settings != null && !settings.toString().equals(pushedSettings)) {
            pushedSettings = settings.toString();
            // A copy: the background push does not share the object this screen edits.
            try {
                MokiASM.sharedInstance().pushSettings(new JSONObject(pushedSettings));
            } catch (JSONException e) {
                Log.e(this.getClass().getSimpleName(), e.getMessage(), e);
            }
        }
    }
}
