package com.tormetia.asm.views;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.json.JSONObject;

/**
 * One row of the settings list.
 */
public class SettingsTableViewCell extends RelativeLayout implements View.OnClickListener {
    TextView label;
    JSONObject control;
    String type;
    String key;
    Activity context;
    JSONObject settings;
    OnSettingClickedListener clicked;

    public SettingsTableViewCell(Activity context, JSONObject settings, OnSettingClickedListener clicked, ViewGroup.LayoutParams params) {
        super(context);
        this.context = context;
        this.settings = settings;
        this.clicked = clicked;
        setLayoutParams(params);
        label = new TextView(context);
        addView(label);
    }

    public void setSetting(JSONObject setting) {
        control = setting;
    }

    int toDP(int dps) {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dps * scale + 0.5f);
    }

    @Override
    public void onClick(View v) {
    }
}
