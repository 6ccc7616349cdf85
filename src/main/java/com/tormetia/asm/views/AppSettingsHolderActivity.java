/*
 * Hosts, in portrait only, either one settings group or the enrollment screen inside the inherited
 * AppSettingsActivity layout. A landscape launch finishes at once. The group JSON and the edited
 * settings come from saved state or from the intent extras. They feed the header, the settings
 * list and the breadcrumb, and onSaveInstanceState writes them back under the same "group" and
 * "settings" keys.
 */
package com.tormetia.asm.views;

import android.app.FragmentTransaction;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.widget.LinearLayout;

import org.json.JSONException;
import org.json.JSONObject;

public class AppSettingsHolderActivity extends AppSettingsActivity {
    /**
     * The group being shown, whose "Title" and "Settings" drive the header, the list and the first
     * crumb.
     */
    JSONObject group;
    JSONObject editedSettings;
    BreadCrumbFragment crumbFragment;
    AppSettingsHolderFragment appSettingsHolderFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Resources resources = getResources();

        // Content is still set before finish(), and the rest of onCreate is skipped.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setContentView(new LinearLayout(this));
            finish();
            Log.i(this.getClass().getName(), "dumping out");
            return;
        }

        int settingsView = resources.getIdentifier("settings_holder_activity", "layout", getPackageName());
        setContentView(settingsView);
        int holderId = resources.getIdentifier("app_settings_holder_fragment", "id", getPackageName());
        appSettingsHolderFragment = (AppSettingsHolderFragment)getFragmentManager().findFragmentById(holderId);
        int mainId = resources.getIdentifier("mainview", "id", getPackageName());
        main = findViewById(mainId);
        int details = resources.getIdentifier("details", "id", getPackageName());
        detailsFrame = findViewById(details);
        containerid = detailsFrame.getId();
        int crumbId = getResources().getIdentifier("breadcrumbs", "id", getPackageName());
        crumbFragment = (BreadCrumbFragment) getFragmentManager().findFragmentById(crumbId);

        // An enrollment launch needs no group or settings extras.
        boolean enrollment = getIntent().getBooleanExtra("enrollment", false);
        if (!enrollment) {
            try {
                // Saved state wins over the intent extras, so edits survive recreation, when it
                // holds both strings.
                if (savedInstanceState != null && savedInstanceState.getString("group") != null && savedInstanceState.getString("settings") != null) {
                    group = new JSONObject(savedInstanceState.getString("group"));
                    editedSettings = new JSONObject(savedInstanceState.getString("settings"));
                } else {
                    Bundle extras = getIntent().getExtras();
                    group = new JSONObject(extras.getString("group"));
                    editedSettings  = new JSONObject(extras.getString("settings"));
                }
            } catch (JSONException e) {
                Log.e(this.getClass().getSimpleName(), e.getMessage(), e);
                finish();
                return;
            }


            popToFirst();

            setSettings(editedSettings);

            setHeaderText(group.optString("Title"));
            setSettingsArray(group.optJSONArray("Settings"));

            showSettings();

            if (group != null) {
                // The group title becomes the first crumb.
                crumbFragment.pushCrumb(group.optString("Title"));
            }
        } else {
            crumbFragment.pushCrumb("Enrollment");
            showEnrollment();
        }
    }

    @Override
    public void showEnrollment() {
        Log.i("AppSettingsHolderFragment", "showEnrollment " + this);
        enrollmentShowing = true;
        setHeaderText("Enrollment Details");

        clearFragments();
        if (enrollment == null) {
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

            enrollment = new EnrollmentFragment();

            fragmentTransaction.replace(containerid, enrollment);

            // Allowing state loss lets this run even after state was saved.
            // executePendingTransactions puts the fragment in place before the method returns.
            fragmentTransaction.commitAllowingStateLoss();
            fragmentManager.executePendingTransactions();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        if (group != null) {
            outState.putString("group", group.toString());
        }
        if (editedSettings != null) {
            outState.putString("settings", editedSettings.toString());
        }
        super.onSaveInstanceState(outState);
    }
}
