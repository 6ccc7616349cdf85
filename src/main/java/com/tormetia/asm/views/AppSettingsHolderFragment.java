/*
 * Builds the settings header bar in code, with no layout file: a RelativeLayout with the app's
 * "dark_blue" colour as background, a Back button on the left and a white title centred in the
 * bar. Clicks on Back go to the host activity's backClicked. The title stays empty until
 * setHeaderText is called, and that call only works after onCreateView has created the TextView.
 */
package com.tormetia.asm.views;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * The header above the settings: the level's title and a Back button.
 */
public class AppSettingsHolderFragment extends Fragment {
    /**
     * Null until onCreateView runs, so setHeaderText depends on the view already having been
     * created.
     */
    TextView header;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Activity context = getActivity();
        RelativeLayout layout = new RelativeLayout(context);
        // The colour is looked up by name in the host app's package at runtime, so that app must
        // define a color resource called "dark_blue".
        int blueid = getResources().getIdentifier("dark_blue", "color", context.getPackageName());
        layout.setBackgroundColor(getResources().getColor(blueid));

        Button back = new Button(context);
        back.setText("Back");
        RelativeLayout.LayoutParams backLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        backLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        backLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        back.setLayoutParams(backLayoutParams);
        // The click handler casts the host activity to AppSettingsActivity, so this fragment only
        // works when that activity hosts it.
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((AppSettingsActivity) getActivity()).backClicked(v);
            }
        });

        header = new TextView(context);
        header.setTextColor(Color.WHITE);
        RelativeLayout.LayoutParams headerLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        headerLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        header.setLayoutParams(headerLayoutParams);

        layout.addView(back);
        layout.addView(header);
        return layout;
    }

    /**
     * Call this only after onCreateView; before then header is still null.
     */
    public void setHeaderText(String text) {
        header.setText(text);
    }
}
