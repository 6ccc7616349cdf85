/*
 * Shows one level of settings controls in a ListView, finding its layout and list id by name at
 * runtime. A new AppSettingsAdapter is built whenever the array arrives after the view exists, the
 * view is created with an array already set, the click listener changes, or a pull-finished
 * broadcast comes in. The adapter captures settings and the listener when it is built, so
 * setSettings should come before setSettingsArray.
 */
package com.tormetia.asm.views;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.tormetia.asm.MokiASM;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppSettingsFragment extends Fragment {

    ListView settingsList;
    JSONArray settingsArray;
    JSONObject settings;
    /**
     * Only stored and returned here.
     */
    int transactionId;
    OnSettingClickedListener settingClickedlistener;

    public int getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(int transactionId) {
        this.transactionId = transactionId;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        Log.i("AppSettingsFragment", "onAttach " + this + ", " + activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();

        Log.i("AppSettingsFragment", "onDettach " + this);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        int settingsLayoutId = getResources().getIdentifier("app_settings_fragment", "layout", getActivity().getPackageName());
        int listId = getResources().getIdentifier("settings_list", "id", getActivity().getPackageName());
        Log.i(this.getClass().getSimpleName(), "onCreateView");

        View fragmentView = inflater.inflate(getResources().getLayout(settingsLayoutId), container, false);
        settingsList = fragmentView.findViewById(listId);


        // Lets focusable children inside the rows take focus before the list itself does.
        settingsList.setDescendantFocusability(ListView.FOCUS_AFTER_DESCENDANTS);
        if (settingsArray != null) {
            setUpAdapter(settingsArray);
        }

        // The receiver is registered each time the view is created and unregistered only in
        // onDestroy.
        AppSettingsActivity.registerOwnReceiver(getActivity(), invalidateReceiver, new IntentFilter(MokiASM.NOTIFICATION_PULL_FINISHED));

        return fragmentView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        try {
            // The exception is swallowed, for example when the receiver was never registered.
            getActivity().unregisterReceiver(invalidateReceiver);
        } catch (Exception e) {
            // ignored
        }
    }


    /**
     * Rebuilds the list after a pull finishes while keeping the scroll position. It records the
     * first visible index and that row's top offset, then restores both. For example, index 5 with
     * top -12 puts row 5 back with 12 pixels hidden above the list.
     */
    BroadcastReceiver invalidateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Nothing is shown yet, so there is nothing to refresh.
            if (settingsArray == null) {
                return;
            }
            int index = settingsList.getFirstVisiblePosition();
            View v = settingsList.getChildAt(0);
            int top = (v == null) ? 0 : v.getTop();

            setUpAdapter(settingsArray);
            settingsList.setSelectionFromTop(index, top);
        }
    };

    public void setSettingsArray(JSONArray settingsArray) {
        this.settingsArray = settingsArray;
        if (settingsList != null) {
            setUpAdapter(settingsArray);
        }
    }

    /**
     * Needs settingsList to exist, so callers check that the view has been created first.
     */
    public void setUpAdapter(JSONArray settingsArray) {
        Log.i(this.getClass().getSimpleName(), "setUpAdapter");
        AppSettingsAdapter adapter = new AppSettingsAdapter(this.getActivity(), settingsArray, settings);
        adapter.setSettingClicked(settingClickedlistener);
        settingsList.setAdapter(adapter);
        settingsList.invalidate();
    }

    /**
     * Does not rebuild the adapter, so a change shows only after the next setUpAdapter.
     */
    public void setSettings(JSONObject settings){
        this.settings = settings;
    }

    public void setOnSettingClickedListener(OnSettingClickedListener listener) {
        settingClickedlistener = listener;
        if (settingsList != null && settingsList.getAdapter() != null) {
            // Cells keep the listener they were built with, so a new adapter builds them anew.
            setUpAdapter(settingsArray);
        }
    }
}
