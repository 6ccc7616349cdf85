/*
 * Turns a list of strings into rows inflated from the group_list_item layout, drawing one selected
 * row highlighted and hiding the last row. The constructor looks up colors, view ids and drawables
 * by name once, and getView reuses them for every row. Callers choose the highlighted position
 * with setSelected. The last entry is drawn invisible and reported as disabled, so it stays a
 * blank, non-clickable row.
 */
package com.tormetia.asm.views;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class GroupListAdapter extends ArrayAdapter<String> {
    private final String TAG = "SettingsAdapter";

    private Resources resources;

    private List<String> options;
    private LayoutInflater inflater;

    int rootId;
    int headerId;
    int rightSideImageId;

    /**
     * Position drawn highlighted; it defaults to 0, so the first row starts selected until
     * setSelected is called.
     */
    private int selected;

    private int lightBlue;
    private int darkBlue;

    int groupListCellId;
    int whiteArrowId;
    int listArrowId;

    public GroupListAdapter(Context context, int id, ArrayList<String> list) {
        super(context, id, list);

        resources = context.getResources();
        darkBlue = resources.getColor(resources.getIdentifier("dark_blue", "color", context.getPackageName()));
        lightBlue = resources.getColor(resources.getIdentifier("light_blue", "color", context.getPackageName()));

        rootId = resources.getIdentifier("root", "id", context.getPackageName());
        headerId = resources.getIdentifier("header", "id", context.getPackageName());
        rightSideImageId = resources.getIdentifier("rightSideImage", "id", context.getPackageName());

        groupListCellId = resources.getIdentifier("group_list_item", "layout", context.getPackageName());
        whiteArrowId = resources.getIdentifier("white_arrow", "drawable", context.getPackageName());
        listArrowId = resources.getIdentifier("list_arrow", "drawable", context.getPackageName());

        options = list;

        inflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View v, ViewGroup parent) {
        // A recycled row keeps the colors, image and visibility it was last given; the code below
        // sets them again for the current position.
        if(v==null){
            v = inflater.inflate(groupListCellId, null);
        }

        if (options.size() > 0) {
            LinearLayout root = v.findViewById(rootId);
            TextView header = v.findViewById(headerId);
            ImageView rightSideImage = v.findViewById(rightSideImageId);

            header.setText(options.get(position));

            // In portrait the right-side arrow image is hidden entirely.
            if (getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                rightSideImage.setVisibility(View.GONE);
            }

            // Reset on every call because a recycled row may last have been the hidden final row.
            root.setVisibility(View.VISIBLE);
            // The selected check comes first, so a selected last row is drawn highlighted rather
            // than hidden; e.g. with 4 options and selected set to 3, row 3 shows dark blue.
            if (position == selected) {
                header.setTextColor(Color.WHITE);
                root.setBackgroundColor(darkBlue);
                // The selected first row gets the white arrow and any other selected row gets
                // list_arrow.
                if (position == 0) {
                    rightSideImage.setImageResource(whiteArrowId);
                } else {
                    rightSideImage.setImageResource(listArrowId);
                }
            } else if (options.size()-1 == position) {
                root.setVisibility(View.INVISIBLE);
            } else {
                header.setTextColor(Color.BLACK);
                root.setBackgroundColor(lightBlue);
                // Resource id 0 clears any arrow left from a recycled selected row.
                rightSideImage.setImageResource(0);
            }
        }

        return v;
    }

    @Override
    public int getCount() {
        return options.size();
    }

    public int getSelected() {
        return selected;
    }

    public void setSelected(int selected) {
        this.selected = selected;
    }

    @Override
    public boolean areAllItemsEnabled()
    {
        return false;
    }

    /**
     * Only the last position is disabled; e.g. with 5 options, position 4 cannot be clicked.
     * areAllItemsEnabled returning false lets the list take these per-position answers into
     * account.
     */
    @Override
    public boolean isEnabled(int position)
    {
        if (position == getCount()-1)
        {
            return false;
        }
        else
        {
            return true;
        }
    }
}
