/*
 * Draws a tab pane setting as a cell with a row of tab buttons above the settings of the selected
 * tab. The constructor reads the pane's "Tabs" array, makes one equally wide button per tab,
 * shrinks each title to fit, and builds rows only for the tab whose index is stored in the shared
 * settings object under the pane's "Key". buildViewForTab then resizes this cell to the bar plus
 * those rows. Clicking an unselected tab writes its index into settings and broadcasts the
 * pull-finished notification; onClick itself does not rebuild this cell, so the broadcast carries
 * the change.
 */
package com.tormetia.asm.views;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.tormetia.asm.MokiASM;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingsTabCell extends SettingsTableViewCell implements View.OnClickListener {

    JSONObject tabPane;
    JSONArray tabs;

    LinearLayout buttonBar;
    LinearLayout settingsLayout;

    public SettingsTabCell(Activity context, JSONObject tabPane, JSONObject settings, OnSettingClickedListener clicked, ViewGroup.LayoutParams params) {
        super(context, settings, clicked, params);

        // A tab pane shows the tab buttons at the top in place of the inherited label.
        removeView(label);

        // control, type and key are taken from the pane object so inherited members refer to it.
        this.control = tabPane;
        this.tabPane = tabPane;

        type = control.optString("Type");
        key = control.optString("Key");

        tabs = tabPane.optJSONArray("Tabs");

        buttonBar = new LinearLayout(context);
        buttonBar.setOrientation(LinearLayout.HORIZONTAL);

        settingsLayout = new LinearLayout(context);
        settingsLayout.setOrientation(LinearLayout.VERTICAL);
        // Settings rows are indented 20 dp from the left.
        settingsLayout.setPadding(toDP(20), 0, 0, 0);

        addView(settingsLayout);

        // The bar is 71 dp tall at the top; the 2 px underline below is placed 70 dp down, so it
        // overlaps the bar's bottom edge.
        RelativeLayout.LayoutParams buttonBarLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, toDP(71));
        buttonBarLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        buttonBarLayoutParams.addRule(RelativeLayout.ALIGN_LEFT);
        buttonBar.setLayoutParams(buttonBarLayoutParams);

        addView(buttonBar);

        ImageView underline = new ImageView(context);
        RelativeLayout.LayoutParams underlineLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 2);
        underlineLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        underlineLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        underlineLayoutParams.setMargins(0, toDP(70), 0, 0);
        underline.setLayoutParams(underlineLayoutParams);
        int headerUnderLine = getResources().getIdentifier("header_under_line", "drawable", context.getPackageName());
        underline.setImageResource(headerUnderLine);

        addView(underline);

        Paint paint = new Paint();
        Rect bounds = new Rect();

        // optInt returns 0 when the key is absent, so the first tab is selected by default.
        int selectedTab = settings.optInt(tabPane.optString("Key"));
        for (int i = 0; i < tabs.length(); i++) {
            JSONObject tab = tabs.optJSONObject(i);

            Button tabButton = new Button(context);
            tabButton.setText(tab.optString("Title"));

            int tabButtonBackground = getResources().getIdentifier("tab_button_background", "drawable", context.getPackageName());
            tabButton.setBackgroundResource(tabButtonBackground);
            tabButton.setOnClickListener(this);
            // The tag holds the tab index, which onClick stores into settings when the tab is
            // chosen.
            tabButton.setTag(i);

            paint.setTypeface(tabButton.getTypeface());
            paint.setTextSize(tabButton.getTextSize());
            paint.getTextBounds(tabButton.getText().toString(), 0, tabButton.getText().length(), bounds);

            // Shrinks the title by 10% per step until its measured width is at most 200 dp; e.g.
            // at density 1 a title measuring 300 px takes about four steps (300, 270, 243, 219,
            // 197).
            while (bounds.width() > toDP(200)) {
                tabButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, tabButton.getTextSize() * .9f);
                paint.setTextSize(tabButton.getTextSize());
                paint.getTextBounds(tabButton.getText().toString(), 0, tabButton.getText().length(), bounds);
            }

            // Width 0 with weight 1 splits the bar equally among all tabs.
            LinearLayout.LayoutParams tabButtonLayoutParams = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f);
            tabButton.setLayoutParams(tabButtonLayoutParams);

            buttonBar.addView(tabButton);
            // The bar gets a fixed id so buildViewForTab can place the settings layout below it;
            // it is set in the same iteration before buildViewForTab runs for the selected tab.
            buttonBar.setId(141);

            // Only the selected tab builds rows; a stored index outside the tab range leaves
            // settingsLayout empty and the cell height unchanged.
            if (i == selectedTab) {
                tabButton.setSelected(true);
                buildViewForTab(tab);
            }
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        // super.onClick runs for every click, but only a tab button (a child of the bar) that is
        // not already selected changes settings.
        if (v.getParent().equals(buttonBar) && !v.isSelected()) {
            try {
                settings.put(tabPane.optString("Key"), v.getTag());
                Intent invalidateIntent = new Intent(MokiASM.NOTIFICATION_PULL_FINISHED);
                context.sendBroadcast(invalidateIntent);
            } catch (JSONException e) {
                Log.e(this.getClass().getSimpleName(), e.getMessage(), e);
            }
        }
    }

    /**
     * Adds one SettingsTableViewCell per entry in the tab's "Settings" array, with 2 px dividers
     * between rows and none after the last. The height sums each row's layout height plus 2 per
     * divider; e.g. three rows of 100 px give 100 + 2 + 100 + 2 + 100 = 304, and the cell becomes
     * 304 plus 71 dp for the bar.
     */
    private void buildViewForTab(JSONObject tab) {
        settingsLayout.removeAllViews();

        JSONArray tabSettings = tab.optJSONArray("Settings");

        int height = 0;
        for (int i = 0; i < tabSettings.length(); i++) {
            JSONObject setting = tabSettings.optJSONObject(i);

            SettingsTableViewCell cell = new SettingsTableViewCell(context, settings, clicked, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            cell.setSetting(setting);
            settingsLayout.addView(cell);

            if (i < (tabSettings.length()-1)) {
                ImageView underline = new ImageView(context);
                LinearLayout.LayoutParams underlineLayoutParams = new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 2);
                underline.setLayoutParams(underlineLayoutParams);
                int headerUnderLine = getResources().getIdentifier("header_under_line", "drawable", context.getPackageName());
                underline.setImageResource(headerUnderLine);

                settingsLayout.addView(underline);
                height += cell.getLayoutParams().height + 2;
            } else {
                height += cell.getLayoutParams().height;
            }
        }

        // Requires this cell to already have layout params; the new height fits the button bar
        // plus all rows.
        ViewGroup.LayoutParams params = getLayoutParams();
        params.height = height + toDP(71);
        setLayoutParams(params);

        RelativeLayout.LayoutParams settingsLayoutLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, height);
        // BELOW uses the id given to the bar in the constructor.
        settingsLayoutLayoutParams.addRule(RelativeLayout.BELOW, buttonBar.getId());
        settingsLayoutLayoutParams.addRule(RelativeLayout.ALIGN_LEFT);
        settingsLayout.setLayoutParams(settingsLayoutLayoutParams);
    }
}
