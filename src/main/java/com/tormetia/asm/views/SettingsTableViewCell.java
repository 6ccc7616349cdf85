/*
 * Draws one row of the settings list. The constructor builds a bold label and makes the whole row
 * clickable. setSetting then fills the row from a setting object's "Type", "Key" and "Title". It
 * chooses an editor by the Java type of the current value under Key in the shared values object: a
 * Boolean gets a Switch, a String or Number gets a single-line EditText, and anything else gets no
 * editor. Every edit is written straight back into that values object through putValue. A click
 * passes the setting object to the listener only when its Type is "Pane".
 */
package com.tormetia.asm.views;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One row of the settings list: the setting's title, and an editor for its value in the values
 * object when it has one. A "Pane" row tells the listener when it is clicked.
 */
public class SettingsTableViewCell extends RelativeLayout implements View.OnClickListener {
    TextView label;
    /**
     * The setting object last given to setSetting; onClick passes this same object to the
     * listener.
     */
    JSONObject control;
    String type;
    String key;
    Activity context;
    /**
     * The values object shared with the caller; the editors change it in place under the current
     * key.
     */
    JSONObject settings;
    OnSettingClickedListener clicked;
    /**
     * The current value widget, or null. It is kept so that a recycled row can remove it before a
     * new setting is shown.
     */
    View editor;

    public SettingsTableViewCell(Activity context, JSONObject settings, OnSettingClickedListener clicked, ViewGroup.LayoutParams params) {
        super(context);
        this.context = context;
        this.settings = settings;
        this.clicked = clicked;
        // The params must not be null, because setSetting later reads getLayoutParams() to fix the
        // height.
        setLayoutParams(params);

        label = new TextView(context);
        label.setTextSize(20);
        label.setTypeface(null, Typeface.BOLD);
        label.setTextColor(Color.BLACK);
        RelativeLayout.LayoutParams labelLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        labelLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        labelLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        // A 30dp left inset, which matches the editor's 30dp right margin.
        labelLayoutParams.setMargins(toDP(30), 0, 0, 0);
        label.setLayoutParams(labelLayoutParams);
        addView(label);

        // The whole row listens for clicks, and onClick ignores every row whose type is not
        // "Pane".
        setOnClickListener(this);
    }

    /**
     * Shows the setting in this row (a recycled row drops its old editor). The row's height is
     * fixed, since SettingsTabCell adds up the heights of its rows.
     */
    public void setSetting(JSONObject setting) {
        control = setting;
        type = setting.optString("Type");
        key = setting.optString("Key");
        label.setText(setting.optString("Title"));

        if (editor != null) {
            removeView(editor);
            editor = null;
        }
        // opt returns null for a missing key, and a null settings object also gives null, so in
        // both cases the row shows only its title.
        final Object value = settings == null ? null : settings.opt(key);
        if (value instanceof Boolean) {
            Switch toggle = new Switch(context);
            toggle.setChecked((Boolean) value);
            toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    putValue(isChecked);
                }
            });
            editor = toggle;
        } else if (value instanceof String || value instanceof Number) {
            EditText text = new EditText(context);
            text.setSingleLine();
            // String.valueOf shows a stored Integer 5 as "5" and a Double 2.5 as "2.5".
            text.setText(String.valueOf(value));
            text.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // A number stays a number; text that is not one yet is not stored.
                    try {
                        // The branch is chosen by the type captured when the row was filled, not
                        // by what was typed. If the stored value was Integer 5, typing "12" stores
                        // Long 12, while "1.5" or an empty field fails to parse and the old value
                        // stays.
                        if (value instanceof String) {
                            putValue(s.toString());
                        } else if (value instanceof Double || value instanceof Float) {
                            putValue(Double.parseDouble(s.toString()));
                        } else {
                            putValue(Long.parseLong(s.toString()));
                        }
                    } catch (NumberFormatException e) {
                        Log.i("SettingsTableViewCell", "not a number: " + s);
                    }
                }
            });
            editor = text;
        }
        if (editor != null) {
            // The editor is 200dp wide and sits against the right edge with a 30dp margin.
            RelativeLayout.LayoutParams editorLayoutParams = new RelativeLayout.LayoutParams(toDP(200), RelativeLayout.LayoutParams.WRAP_CONTENT);
            editorLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            editorLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
            editorLayoutParams.setMargins(0, 0, toDP(30), 0);
            editor.setLayoutParams(editorLayoutParams);
            addView(editor);
        }

        ViewGroup.LayoutParams params = getLayoutParams();
        // The height is fixed at 69dp whatever the content is.
        params.height = toDP(69);
        setLayoutParams(params);
    }

    /**
     * Replaces the value under the current key. JSONObject.put rejects non-finite doubles, so
     * typing "NaN" into a decimal field parses but is only logged here.
     */
    private void putValue(Object value) {
        try {
            settings.put(key, value);
        } catch (JSONException e) {
            Log.e(this.getClass().getSimpleName(), e.getMessage(), e);
        }
    }

    /**
     * Converts dp to pixels and rounds to the nearest pixel. At density 1.5, 69dp gives 69 × 1.5 +
     * 0.5 = 104.0, which becomes 104px.
     */
    int toDP(int dps) {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dps * scale + 0.5f);
    }

    @Override
    public void onClick(View v) {
        // optString returns "" for a missing Type, so such rows never notify the listener.
        if ("Pane".equals(type) && clicked != null) {
            clicked.onSettingClicked(control);
        }
    }
}
