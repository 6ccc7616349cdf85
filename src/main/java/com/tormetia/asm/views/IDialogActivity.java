/*
 * Shows overlay views by adding them full-size and centered to the main RelativeLayout, and
 * removes them again; subclasses must assign main before either call.
 */
package com.tormetia.asm.views;

import android.app.Activity;
import android.view.View;
import android.widget.RelativeLayout;

public abstract class IDialogActivity extends Activity {
    public RelativeLayout main;

    public void showDialog(View child) {
        RelativeLayout.LayoutParams parms = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        parms.addRule(RelativeLayout.CENTER_IN_PARENT);
        child.setLayoutParams(parms);

        main.addView(child);
    }

    public void removeDialog(View child) {
        main.removeView(child);
    }
}
