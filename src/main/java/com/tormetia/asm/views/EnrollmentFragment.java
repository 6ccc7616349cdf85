/*
 * Shows a scrolling enrollment screen and drives enrollment and unenrollment through the shared
 * AppRegistration instance. onCreateView builds a vertical list inside a ScrollView, fills it with
 * buildView, and registers finishedReg for the registration-finished and unregistration-finished
 * broadcasts; onDestroyView unregisters it. Submitting a code or confirming unenroll shows a
 * progress view inside the activity and starts the asynchronous operation. The receiver later
 * hides that view; on a successful registration it also marks the Device registered and pushes or
 * pulls settings, and on any success it rebuilds the list from the current registration state. The
 * hosting activity must be an IDialogActivity, because every overlay is added through a cast to
 * it.
 */
package com.tormetia.asm.views;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.tormetia.appregistration.AppRegistration;
import com.tormetia.appregistration.model.Device;
import com.tormetia.asm.MokiASM;

public class EnrollmentFragment extends Fragment implements View.OnClickListener {
    AppRegistration appReg;
    LinearLayout list;
    ScrollView scrollView;
    /**
     * The hosting activity, captured in onCreateView; every helper resolves resources and builds
     * views through it, so none of them can run before the view is created.
     */
    Context context;
    /**
     * Progress view currently added to the activity's overlay container, or null when none is
     * showing; showProgress creates it and hideProgress clears it, so a non-null value means it is
     * on screen.
     */
    View progressDialog;

    /**
     * Handles both actions in the filter built in onCreateView. The "message" extra carries the
     * outcome: "FAILED" shows a toast and leaves the list unchanged; any other value rebuilds the
     * list, and only the registration-finished action also updates the Device and syncs settings.
     */
    BroadcastReceiver finishedReg = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String result = intent.getStringExtra("message");
            Log.i("RegReciever", result);
            Log.i("RegReciever", "dialog is " + progressDialog);
            // The progress view exists only while an operation is pending, so it is removed only
            // when present.
            if (progressDialog != null) {
                hideProgress();
            }
            if (result.equals("FAILED")) {
                Log.i("RegReciever", "showing toast");
                Toast.makeText(getActivity(), "Enrollment failed: Bad Code", Toast.LENGTH_LONG).show();
            } else {
                // The unregistration-finished action skips this block, so a successful unenroll
                // only rebuilds the view, which then reads the new state from AppRegistration.
                if (intent.getAction().equals(AppRegistration.NOTIFICATION_REG_FINISHED)) {
                    Device device = Device.sharedInstance(context);
                    device.setRegistered();
                    device.save();
                    // A message containing "push" sends local settings up, and any other success
                    // message pulls settings down; e.g. "done push" calls pushSettings(null),
                    // while "done" calls pullSettings().
                    if (result.contains("push")) {
                        MokiASM.sharedInstance().pushSettings(null);
                    } else {
                        MokiASM.sharedInstance().pullSettings();
                    }
                }
                Log.i("RegReciever", "build view");
                // buildView re-reads isRegistered, so the list switches between the enrolled and
                // not-enrolled layouts.
                buildView();
            }
        }
    };


    /**
     * Inflates the "progress" layout, looked up by name at runtime, and adds it to the activity
     * only when none is showing; a later call while it is showing only rewrites the title and
     * message of the existing view.
     */
    private void showProgress(String title, String message) {
        if (progressDialog == null) {
            int progressId = context.getResources().getIdentifier("progress", "layout", context.getPackageName());
            progressDialog = getActivity().getLayoutInflater().inflate(progressId, null);
            IDialogActivity act = (IDialogActivity) getActivity();
            act.showDialog(progressDialog);
        }
        setProgressTitle(title);
        setProgressMessage(message);
    }

    /**
     * Clearing the field afterwards makes the next showProgress inflate a fresh view instead of
     * reusing the removed one.
     */
    private void hideProgress() {
        Log.i("EnrollmentFragment", "hide progress");
        IDialogActivity act = (IDialogActivity) getActivity();
        act.removeDialog(progressDialog);
        progressDialog = null;
    }

    /**
     * Requires progressDialog to be non-null; the "message" id is resolved by name, so the
     * progress layout must contain a TextView with that name.
     */
    private void setProgressMessage(String message) {
        int messageId = context.getResources().getIdentifier("message", "id", context.getPackageName());
        ((TextView) progressDialog.findViewById(messageId)).setText(message);
    }

    /**
     * Same lookup as setProgressMessage, for the view named "title".
     */
    private void setProgressTitle(String title) {
        int titleId = context.getResources().getIdentifier("title", "id", context.getPackageName());
        ((TextView) progressDialog.findViewById(titleId)).setText(title);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("EnrollmentFragment", "onAttach " + this + ", " + activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Log.i("EnrollmentFragment", "onDettach " + this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The activity is read here rather than in onAttach, so context is set only once the view
        // is being created.
        context = getActivity();
        appReg = AppRegistration.sharedInstance("", context);

        list = new LinearLayout(context);

        // The ScrollView fills the container, while the inner list is full width and wraps its
        // content height, so the rows scroll when they outgrow the screen.
        FrameLayout.LayoutParams scrollParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        scrollView = new ScrollView(context);
        scrollView.setLayoutParams(scrollParams);

        FrameLayout.LayoutParams listParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        // 25 dp in pixels, used for both the side margins and the top and bottom padding; e.g. at
        // density 2.0 this is 50 px.
        int padding = toDP(25);
        listParams.leftMargin = padding;
        listParams.rightMargin = padding;
        list.setLayoutParams(listParams);
        list.setPadding(0, padding, 0, padding);
        list.setOrientation(LinearLayout.VERTICAL);

        scrollView.addView(list);

        // The list must already exist here, because buildView clears and refills it.
        buildView();

        IntentFilter regReceiverFilter = new IntentFilter(AppRegistration.NOTIFICATION_REG_FINISHED);
        regReceiverFilter.addAction(AppRegistration.NOTIFICATION_UN_REG_FINISHED);
        // onDestroyView unregisters this same receiver through getActivity(), so registration and
        // unregistration stay paired with each creation of the view.
        AppSettingsActivity.registerOwnReceiver(getActivity(), finishedReg, regReceiverFilter);

        return scrollView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Removes any progress view still in the activity so it does not outlive this fragment's
        // view.
        if (progressDialog != null) {
            hideProgress();
        }
        getActivity().unregisterReceiver(finishedReg);
    }

    /**
     * Clears the list and refills it with one of two layouts, depending on whether AppRegistration
     * reports the device registered. Any showing progress view is removed first, since a rebuild
     * follows the end of the pending operation.
     */
    private void buildView() {
        if (progressDialog != null) {
            hideProgress();
        }
        list.removeAllViews();
        if (AppRegistration.sharedInstance("", context).isRegistered()) {
            buildRegisteredView();
        } else {
            buildUnregisteredView();
        }
    }

    /**
     * Builds six label and value rows separated by dividers, followed by an unenroll button row.
     * Values come from the Device singleton (support id, contact number, company name), the
     * registration short code and the app's package version name.
     */
    private void buildRegisteredView() {
        RelativeLayout topcell = getNewCell();
        RelativeLayout middlecell = getNewCell();
        RelativeLayout supportCell = getNewCell();
        RelativeLayout contactCell = getNewCell();
        RelativeLayout versioncell = getNewCell();
        RelativeLayout bottomcell = getNewCell();
        RelativeLayout buttoncell = getNewCell();

        TextView statusLabel = getNewLeftAlignedTextView("Status");
        TextView supportIdLabel = getNewLeftAlignedTextView("Support ID");
        TextView contactNumberLabel = getNewLeftAlignedTextView("Support Phone Number");
        TextView enrollmentCodeLabel = getNewLeftAlignedTextView("Enrollment Code");
        TextView versionLabel = getNewLeftAlignedTextView("Version");
        TextView enrolledWithLabel = getNewLeftAlignedTextView("Enrolled With");

        TextView enrollmentStatusLabel = getNewRightAlignedTextView("Enrolled");
        Device device = Device.sharedInstance(context);
        TextView supportIdValue = getNewRightAlignedTextView(device.getSupportID());
        TextView contactNumberValue = getNewRightAlignedTextView(device.getContactNumber());
        TextView enrollmentCodeValueLabel = getNewRightAlignedTextView(appReg.getShortCode());

        // The version stays empty if the package lookup fails, so the Version row shows a blank
        // value.
        String version = "";
        try {
            PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            version = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }

        TextView versionValueLabel = getNewRightAlignedTextView(version);

        TextView tenantValueLabel = getNewRightAlignedTextView(Device.sharedInstance(context).getCompanyName());

        Button button = getNewButton("Unenroll this Device");
        // Opens a confirm overlay inflated from the "dialog" layout; cancel only removes it, while
        // confirm removes it, shows progress and starts unregistering, whose result later reaches
        // finishedReg.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final IDialogActivity act = (IDialogActivity) getActivity();
                // All ids are resolved by name at runtime, so the dialog layout must define views
                // named title, message, cancel and confirm.
                int dialogId = context.getResources().getIdentifier("dialog", "layout", context.getPackageName());
                final int cancelId = context.getResources().getIdentifier("cancel", "id", context.getPackageName());
                int lightBlueId = context.getResources().getIdentifier("light_blue", "color", context.getPackageName());
                final int confirmId = context.getResources().getIdentifier("confirm", "id", context.getPackageName());
                int titleId = context.getResources().getIdentifier("title", "id", context.getPackageName());
                int messageId = context.getResources().getIdentifier("message", "id", context.getPackageName());

                final View alert = act.getLayoutInflater().inflate(dialogId, null);

                TextView title = alert.findViewById(titleId);
                title.setText("Unenroll Device?");

                TextView message = alert.findViewById(messageId);
                message.setText("This will unenroll this device.");

                final Button cancel = alert.findViewById(cancelId);
                cancel.setBackgroundColor(act.getResources().getColor(lightBlueId));
                Button confirm = alert.findViewById(confirmId);
                confirm.setText("Unenroll");

                cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        act.removeDialog(alert);
                    }
                });
                confirm.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The confirm overlay is removed before the progress view is added, so
                        // only one overlay is on screen.
                        act.removeDialog(alert);
                        showProgress("Unenrolling", "Deleting device info");
                        unregister();
                    }
                });

                act.showDialog(alert);
            }
        });

        topcell.addView(statusLabel);
        topcell.addView(enrollmentStatusLabel);

        supportCell.addView(supportIdLabel);
        supportCell.addView(supportIdValue);

        contactCell.addView(contactNumberLabel);
        contactCell.addView(contactNumberValue);

        middlecell.addView(enrollmentCodeLabel);
        middlecell.addView(enrollmentCodeValueLabel);

        versioncell.addView(versionLabel);
        versioncell.addView(versionValueLabel);

        bottomcell.addView(enrolledWithLabel);
        bottomcell.addView(tenantValueLabel);

        buttoncell.addView(button);

        // Rows are added in display order with a divider between each pair and none after the
        // button row.
        list.addView(topcell);
        list.addView(getDivider());
        list.addView(supportCell);
        list.addView(getDivider());
        list.addView(contactCell);
        list.addView(getDivider());
        list.addView(middlecell);
        list.addView(getDivider());
        list.addView(versioncell);
        list.addView(getDivider());
        list.addView(bottomcell);
        list.addView(getDivider());
        list.addView(buttoncell);
    }

    /**
     * Builds a status row, a row holding a single-line code field 200 dp wide, and a Submit button
     * row.
     */
    private void buildUnregisteredView() {
        RelativeLayout topcell = getNewCell();
        RelativeLayout middlecell = getNewCell();
        RelativeLayout bottomcell = getNewCell();

        TextView statusLabel = getNewLeftAlignedTextView("Status");
        TextView enrollmentCodeLabel = getNewLeftAlignedTextView("Enrollment Code");

        TextView enrollmentStatusLabel = getNewRightAlignedTextView("Not Enrolled");
        final EditText codeEditText = new EditText(context);
        codeEditText.setLayoutParams(getAlignRightLayoutParams(toDP(200)));
        codeEditText.requestFocus();
        codeEditText.setSingleLine();

        // Keeps the soft keyboard visible so the focused code field can be typed into at once.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        Button button = getNewButton("Submit");
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Empty input does nothing: no progress, no save and no registration call. A
                // non-empty code is saved on the Device as the invite code before
                // beginRegistration, whose outcome arrives through the finishedReg broadcast.
                if (codeEditText.getText() != null && codeEditText.getText().length() > 0) {
                    showProgress("Enrolling", "Checking invite");
                    Device device = Device.sharedInstance(context);
                    device.setInviteCode(codeEditText.getText().toString());
                    device.save();
                    AppRegistration.sharedInstance("", context).beginRegistration(codeEditText.getText().toString());
                }
            }
        });

        topcell.addView(statusLabel);
        topcell.addView(enrollmentStatusLabel);

        middlecell.addView(enrollmentCodeLabel);
        middlecell.addView(codeEditText);

        bottomcell.addView(button);

        list.addView(topcell);
        list.addView(getDivider());
        list.addView(middlecell);
        list.addView(getDivider());
        list.addView(bottomcell);
    }

    /**
     * The button fills its cell and is centered, with bold white 20 sp text on the
     * enroll_button_background drawable.
     */
    private Button getNewButton(String text) {
        Button button = new Button(context);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        button.setLayoutParams(layoutParams);
        button.setText(text);
        button.setTextSize(20);
        button.setTypeface(null, Typeface.BOLD);
        button.setTextColor(Color.WHITE);
        int enrollButtonId = context.getResources().getIdentifier("enroll_button_background", "drawable", context.getPackageName());
        button.setBackgroundResource(enrollButtonId);

        return button;
    }

    /**
     * Labels wrap their content, are vertically centered and sit 30 dp in from the cell's left
     * edge.
     */
    private TextView getNewLeftAlignedTextView(String text) {
        TextView textView = getNewTextView(text);

        RelativeLayout.LayoutParams labelLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        labelLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        labelLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        labelLayoutParams.setMargins(toDP(30), 0, 0, 0);
        textView.setLayoutParams(labelLayoutParams);

        return textView;
    }

    /**
     * Values share getAlignRightLayoutParams, which pins them to the right edge with a 30 dp
     * margin.
     */
    private TextView getNewRightAlignedTextView(String text) {
        TextView textView = getNewTextView(text);
        textView.setLayoutParams(getAlignRightLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT));

        return textView;
    }

    private TextView getNewTextView(String text) {
        TextView textView = new TextView(context);
        textView.setTextSize(20);
        textView.setTypeface(null, Typeface.BOLD);
        textView.setTextColor(Color.BLACK);
        textView.setText(text);

        return textView;
    }

    /**
     * Each row is a white RelativeLayout 69 dp tall with 25 dp side margins; tapping it runs this
     * fragment's onClick, which hides the keyboard.
     */
    private RelativeLayout getNewCell() {
        RelativeLayout cell = new RelativeLayout(context);
        LinearLayout.LayoutParams cellLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, toDP(69));
        int margin = toDP(25);
        cellLayoutParams.leftMargin = margin;
        cellLayoutParams.rightMargin = margin;
        cell.setLayoutParams(cellLayoutParams);
        cell.setBackgroundColor(Color.WHITE);

        cell.setOnClickListener(this);
        return cell;
    }

    /**
     * A 2 dp image line with the same 25 dp side margins as the cells, so it lines up with the
     * rows.
     */
    private View getDivider() {
        ImageView underline = new ImageView(context);
        int margin = toDP(25);
        LinearLayout.LayoutParams underlineLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, toDP(2));
        underlineLayoutParams.leftMargin = margin;
        underlineLayoutParams.rightMargin = margin;
        underline.setLayoutParams(underlineLayoutParams);
        int headerUnderLine = getResources().getIdentifier("header_under_line", "drawable", context.getPackageName());
        underline.setImageResource(headerUnderLine);

        return underline;
    }

    /**
     * The width parameter lets value labels wrap their content while the code field uses a fixed
     * 200 dp.
     */
    private RelativeLayout.LayoutParams getAlignRightLayoutParams(int width) {
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(width, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        layoutParams.setMargins(0, 0, toDP(30), 0);
        return layoutParams;
    }

    /**
     * Multiplies by the screen density and adds 0.5 before truncating, which rounds to the nearest
     * pixel; e.g. 25 dp at density 1.5 gives 37.5 + 0.5 = 38 px.
     */
    int toDP(float dps) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dps * scale + 0.5f);
    }

    /**
     * Completion arrives as the unregistration-finished broadcast handled by finishedReg.
     */
    private void unregister() {
        AppRegistration.sharedInstance("", context).beginUnregistering();
    }

    /**
     * Runs when any row is tapped and hides the soft keyboard from whichever view holds focus, so
     * tapping outside the code field dismisses it; with no focused view nothing happens.
     */
    @Override
    public void onClick(View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(
                Context.INPUT_METHOD_SERVICE);
        View focus = ((Activity) context).getCurrentFocus();
        if (focus != null) {
            imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }
}
