package com.tormetia.asm.views;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.widget.FrameLayout;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Stack;

/**
 * The settings screen a host app opens.
 */
public class AppSettingsActivity extends IDialogActivity implements OnSettingClickedListener {
    FrameLayout detailsFrame;
    int containerid;
    Stack<AppSettingsFragment> fragments = new Stack<AppSettingsFragment>();
    EnrollmentFragment enrollment;
    boolean enrollmentShowing;
    FragmentManager fragmentManager;

    public void popToFirst() {
    }

    public void setSettings(JSONObject settings) {
    }

    public void setHeaderText(String text) {
    }

    public void setSettingsArray(JSONArray settingsArray) {
    }

    public void showSettings() {
    }

    public void showEnrollment() {
    }

    public void clearFragments() {
    }

    public void removeFragment(FragmentManager fragmentManager, FragmentTransaction fragmentTransaction, int index) {
    }

    @Override
    public void onSettingClicked(JSONObject setting) {
    }
}
