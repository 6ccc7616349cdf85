/*
 * Feeds a ListView from a JSON array of setting controls, drawing each with the shared settings
 * object and a click listener. TabPane rows get the ignored view type, so a fresh SettingsTabCell
 * is built for each call and never recycled. Every other row reuses one SettingsTableViewCell and
 * rebinds it through setSetting. Only Pane rows are enabled for ListView clicks.
 */
package com.tormetia.asm.views;

import android.app.Activity;
import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppSettingsAdapter extends BaseAdapter implements ListAdapter {

    private JSONArray settingsArray;
    private Activity context;
    /**
     * Cells get this listener when they are built, so it must be set before the list first asks
     * for views.
     */
    private OnSettingClickedListener settingClicked;
    private JSONObject settings;

    public AppSettingsAdapter(Activity context, JSONArray settingsArray, JSONObject settings){
        this.settingsArray = settingsArray;
        this.context = context;
        this.settings = settings;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SettingsTableViewCell cell = null;
        if (getItemViewType(position) == IGNORE_ITEM_VIEW_TYPE) {
            View tabCell = new SettingsTabCell(context, settingsArray.optJSONObject(position), settings, settingClicked, new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            tabCell.setBackgroundColor(Color.WHITE);
            return tabCell;
        }
        if (convertView == null) {
            convertView = new SettingsTableViewCell(context, settings, settingClicked, new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            convertView.setBackgroundColor(Color.WHITE);
        }

        // The cast holds because TabPane rows are never recycled (ignored view type), so every
        // recycled view was built here.
        cell = (SettingsTableViewCell)convertView;
        cell.setSetting(settingsArray.optJSONObject(position));

        return cell;
    }

    @Override
    public boolean hasStableIds() {
        // Ids are the row positions, which stay stable only while the array is not changed under
        // the list.
        return true;
    }

    @Override
    public int getViewTypeCount() {
        // Only plain rows are counted, because rows of the ignored type are never handed back for
        // reuse.
        return 1;
    }

    @Override
    public boolean isEmpty() {
        return (settingsArray.length() == 0);
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        super.registerDataSetObserver(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        super.unregisterDataSetObserver(observer);
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        JSONObject setting = settingsArray.optJSONObject(position);
        // Other controls, including inputs, report disabled so the list does not treat a tap on
        // the row as a selection. Their own cells handle interaction.
        return setting.optString("Type").equals("Pane");
    }

    @Override
    public int getCount() {
        return settingsArray.length();
    }

    @Override
    public Object getItem(int position) {
        return settingsArray.opt(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        return settingsArray.optJSONObject(position).optString("Type").equals("TabPane") ? IGNORE_ITEM_VIEW_TYPE : 0;
    }

    public JSONArray getSettingsArray() {
        return settingsArray;
    }

    /**
     * Replacing the array does not notify observers. AppSettingsFragment builds a new adapter
     * instead.
     */
    public void setSettingsArray(JSONArray settingsArray) {
        this.settingsArray = settingsArray;
    }

    public JSONObject getSettings() {
        return settings;
    }

    public void setSettings(JSONObject settings) {
        this.settings = settings;
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Activity context) {
        this.context = context;
    }

    public OnSettingClickedListener getSettingClicked() {
        return settingClicked;
    }

    public void setSettingClicked(OnSettingClickedListener settingClicked) {
        this.settingClicked = settingClicked;
    }
}
