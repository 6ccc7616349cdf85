/*
 * Draws a horizontal row of title crumbs, each a bold blue label over a bar image sized to the
 * text. Crumbs can be pushed before the view exists. They are kept in the crumbs stack, and
 * alignCrumbsAndViews builds their views once a layout has been inflated. popCrumb, clear and
 * onCreateView all require that onAttach has already set context and colors, and popCrumb and
 * clear also require the layout.
 */
package com.tormetia.asm.views;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.EmptyStackException;
import java.util.Stack;

/**
 * Breadcrumb bar. crumbs and crumbViews are parallel stacks, and index i in both belongs to the
 * same crumb. crumbViews can be shorter when crumbs are pushed before the view is created.
 */
public class BreadCrumbFragment extends Fragment {

    LinearLayout layout;
    Stack<String> crumbs = new Stack<String>();
    Stack<View> crumbViews = new Stack<View>();
    Context context;
    /**
     * Child ids are unique only inside each crumb's RelativeLayout, which is the scope that
     * relative layout rules use.
     */
    private final int imageId = 1;
    private final int textId = 2;
    int blue;
    int grey;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Relies on context from onAttach, which the fragment lifecycle calls first.
        final int bread_crumbs_fragment = this.getResources().getIdentifier("bread_crumbs_fragment", "layout", context.getPackageName());

        // Detaches any previous layout from its old parent before a new one replaces it.
        handleRemovingFromParent();

        layout = (LinearLayout)inflater.inflate(bread_crumbs_fragment,  null);
        alignCrumbsAndViews();

        return layout;
    }

    private void handleRemovingFromParent() {
        if (layout != null) {
            ViewGroup parent = (ViewGroup)layout.getParent();
            Log.i("BreadCrumbFragment", "layout: " + layout + " , parent: " + parent);
            if (parent != null) {
                parent.removeView(layout);
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        context = activity;

        int blueid = this.getResources().getIdentifier("dark_blue", "color", context.getPackageName());

        int grayid = this.getResources().getIdentifier("light_gray", "color", context.getPackageName());
        blue = context.getResources().getColor(blueid);
        grey = context.getResources().getColor(grayid);
    }

    private void alignCrumbsAndViews() {
        // Builds views for crumbs that were pushed while no layout existed.
        while (crumbViews.size() < crumbs.size()) {
            String crumb = crumbs.get(crumbViews.size());
            addCrumbToLayout(crumb);
        }
    }

    public void pushCrumb(String crumb) {
        crumbs.push(crumb);
        // Without a layout, the crumb waits in the stack for onCreateView.
        if (layout != null) {
            addCrumbToLayout(crumb);
        }
    }

    private void addCrumbToLayout(String crumb) {
        RelativeLayout pushed = buildCrumbView(crumb);
        layout.addView(pushed);
        crumbViews.push(pushed);
    }

    /**
     * Measures the text with a Paint that copies the TextView's typeface and pixel size. The bar
     * and the container are then made 4 pixels wider than the text, so the bar spans the label.
     * The container's right margin of 30 dp spaces the crumbs apart.
     */
    private RelativeLayout buildCrumbView(String crumb) {

        /////// text view //////
        RelativeLayout.LayoutParams textParms = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        textParms.addRule(RelativeLayout.CENTER_HORIZONTAL);
        textParms.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        textParms.topMargin = toDP(10);

        TextView text = new TextView(context);
        text.setId(this.textId);
        text.setText(crumb);
        text.setTextColor(blue);
        // The size is in sp, the default unit for setTextSize.
        text.setTextSize(20);
        text.setTypeface(null, Typeface.BOLD);
        text.setLayoutParams(textParms);

        ////// image view ///////
        Paint paint = new Paint();
        Rect bounds = new Rect();
        paint.setTypeface(text.getTypeface());
        paint.setTextSize(text.getTextSize());
        paint.getTextBounds(text.getText().toString(), 0, text.getText().length(), bounds);

        RelativeLayout.LayoutParams imageParms = new RelativeLayout.LayoutParams(bounds.width() + 4, LinearLayout.LayoutParams.MATCH_PARENT);
        imageParms.addRule(RelativeLayout.CENTER_IN_PARENT);

        ImageView image = new ImageView(context);
        image.setId(this.imageId);
        int bar = context.getResources().getIdentifier("thick_blue_bar", "drawable", context.getPackageName());
        image.setBackgroundResource(bar);
        image.setLayoutParams(imageParms);

        ///// layout view //////
        LinearLayout.LayoutParams parms = new LinearLayout.LayoutParams(bounds.width() + 4, LinearLayout.LayoutParams.MATCH_PARENT);
        parms.rightMargin = toDP(30);

        RelativeLayout pushed = new RelativeLayout(context);
        pushed.setLayoutParams(parms);

        pushed.addView(image);
        pushed.addView(text);

        return pushed;
    }

    public String popCrumb() throws EmptyStackException {
        // Throws EmptyStackException when there are no views to pop.
        View popped = crumbViews.pop();
        layout.removeView(popped);
        return crumbs.pop();
    }

    public String peekCrumb() throws EmptyStackException {
        return crumbs.peek();
    }

    public void clear() {
        crumbs.clear();
        crumbViews.clear();
        layout.removeAllViews();
    }

    public int count() {
        return crumbs.size();
    }

    /**
     * Converts dp to pixels, rounding to the nearest pixel. At density 1.5, 30 dp gives 30*1.5+0.5
     * = 45.5, which truncates to 45.
     */
    int toDP(float dps) {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dps * scale + 0.5f);
    }

    @Override
    public void onDestroy() {
        // Detaches the layout so a later view creation does not add it to a second parent.
        handleRemovingFromParent();
        super.onDestroy();
    }

}
