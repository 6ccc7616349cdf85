/*
 * Drives the settings screens through Robolectric the way a user would: enrolling through the
 * Submit button, browsing groups in portrait and landscape, opening panes, switching tabs, editing
 * values and unenrolling. Helpers walk the visible view tree, and screens are checked by joining
 * every shown TextView's text with '|', so an empty text shows up as '||'. Each test drains queued
 * work after any action that reaches the stub server, whose replies supply values such as the
 * device name Lobby kiosk.
 */
package com.tormetia.asm.views;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.tormetia.TestSupport;
import com.tormetia.appregistration.AppRegistration;
import com.tormetia.asm.MokiASM;
import com.tormetia.manage.api.MokiManage;
import com.tormetia.stubs.ManagementServer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {
    private ManagementServer server;
    private Application app;
    private ActivityController<AppSettingsHolderActivity> controller;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        server = ManagementServer.start(ManagementServer.DEFAULT_PORT);
        app = RuntimeEnvironment.getApplication();
        // Creating the MokiManage instance first gives the screens the shared instances that they
        // read.
        MokiManage.sharedInstance("key", app);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Enrolls as a user does, through EnrollmentFragment's Submit. */
    private void enroll() throws Exception {
        submit(holder(true), "ACME-1234");
        TestSupport.drain();
    }

    /**
     * A holder for a settings group sends the first group and the stored Values as JSON strings,
     * so a pull must already have filled the settings, as enroll() does.
     */
    private AppSettingsHolderActivity holder(boolean enrollment) throws Exception {
        Intent intent = new Intent(app, AppSettingsHolderActivity.class).putExtra("enrollment", enrollment);
        if (!enrollment) {
            JSONObject doc = MokiASM.sharedInstance().getSettings();
            intent.putExtra("group", doc.getJSONArray("Groups").get(0).toString())
                    .putExtra("settings", doc.getJSONObject("Values").toString());
        }
        controller = Robolectric.buildActivity(AppSettingsHolderActivity.class, intent).setup();
        AppSettingsHolderActivity a = controller.get();
        TestSupport.drain();
        return a;
    }

    /**
     * Walks the tree depth first, parent before children, so the results keep layout order. Hidden
     * views are skipped, but their children are still visited.
     */
    static <T extends View> List<T> find(View v, Class<T> type, List<T> out) {
        if (type.isInstance(v) && v.isShown()) {
            out.add(type.cast(v));
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                find(((ViewGroup) v).getChildAt(i), type, out);
            }
        }
        return out;
    }

    static <T extends View> List<T> find(AppSettingsActivity a, Class<T> type) {
        return find(a.main, type, new ArrayList<T>());
    }

    static String texts(AppSettingsActivity a) {
        StringBuilder b = new StringBuilder();
        for (TextView t : find(a, TextView.class)) {
            b.append(t.getText()).append('|');
        }
        return b.toString();
    }

    /**
     * The failure message lists every visible text, which shows what the screen held.
     */
    static SettingsTableViewCell row(AppSettingsActivity a, String title) {
        for (SettingsTableViewCell c : find(a, SettingsTableViewCell.class)) {
            if (c.label.getText().toString().equals(title)) {
                return c;
            }
        }
        throw new AssertionError(title + " not in " + texts(a));
    }

    private ListView groupList(AppSettingsActivity a) {
        // The id is looked up by name at run time, so this works in both the portrait and the
        // landscape layout.
        return (ListView) a.findViewById(a.getResources().getIdentifier("group_list", "id", a.getPackageName()));
    }

    @Test
    public void portraitListOpenDuringEnrollmentShowsGroups() throws Exception {
        AppSettingsActivity a = Robolectric.buildActivity(AppSettingsActivity.class).setup().get();
        ListView list = groupList(a);
        // Before enrollment, the list shows only the Enrollment entry.
        assertEquals("Enrollment|", texts(a));
        shadowOf(list).performItemClick(0);
        Intent enrollment = shadowOf(a).getNextStartedActivity();
        assertTrue(enrollment.getBooleanExtra("enrollment", false));
        submit(Robolectric.buildActivity(AppSettingsHolderActivity.class, enrollment).setup().get(), "ACME-1234");
        TestSupport.drain();
        assertEquals("General|Enrollment|", texts(a));
        // After enrolling, General is added ahead of Enrollment, Enrollment stays selected at
        // index 1, and a third row exists that cannot be clicked.
        assertEquals(1, a.groupAdapter.getSelected());
        assertEquals(3, list.getCount());
        assertFalse(list.getAdapter().isEnabled(2));
        shadowOf(list).performItemClick(0);
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(AppSettingsHolderActivity.class.getName(), next.getComponent().getClassName());
        AppSettingsHolderActivity group = Robolectric.buildActivity(AppSettingsHolderActivity.class, next).setup().get();
        assertEquals("Lobby kiosk", ((EditText) row(group, "Device name").editor).getText().toString());
    }

    @Test
    public void landscapeEnrollsBesideListAndShowsGroups() throws Exception {
        // In landscape, the enrollment details sit beside the group list in the same activity.
        RuntimeEnvironment.setQualifiers("land");
        AppSettingsActivity a = Robolectric.buildActivity(AppSettingsActivity.class).setup().get();
        assertTrue(texts(a).startsWith("Enrollment|Back|Enrollment Details|Enrollment|Status|Not Enrolled|"));
        submit(a, "ACME-1234");
        TestSupport.drain();
        assertTrue(texts(a).startsWith("General|Enrollment|Back|Enrollment Details|Enrollment|Status|Enrolled|"));
        assertEquals(1, a.groupAdapter.getSelected());
        shadowOf(groupList(a)).performItemClick(0);
        TestSupport.drain();
        // In landscape, clicking a group shows it in place and starts no activity.
        assertNull(shadowOf(a).getNextStartedActivity());
        assertEquals("Lobby kiosk", ((EditText) row(a, "Device name").editor).getText().toString());
        // With the landscape qualifier still set, a holder opened with no extras finishes at once.
        assertTrue(Robolectric.buildActivity(AppSettingsHolderActivity.class).setup().get().isFinishing());
    }

    @Test
    public void paneOpensAndBackGoesUp() throws Exception {
        enroll();
        AppSettingsHolderActivity a = holder(false);
        row(a, "Advanced").performClick();
        TestSupport.drain();
        assertTrue(texts(a).startsWith("Back|Advanced|General|Advanced|Verbose logging||Log level|info|"));
        // The first visible button is Back in the header.
        Button back = find(a, Button.class).get(0);
        back.performClick();
        assertTrue(texts(a).startsWith("Back|General|General|Send alerts|"));
        assertFalse(a.isFinishing());
        // Back on the top level of a group closes the holder, while Back inside a pane only
        // returns to the group.
        back.performClick();
        assertTrue(a.isFinishing());
    }

    @Test
    public void editedValuesPushedWhenLeft() throws Exception {
        enroll();
        AppSettingsHolderActivity a = holder(false);
        ((EditText) row(a, "Device name").editor).setText("Hall");
        ((EditText) row(a, "Heartbeat interval (minutes)").editor).setText("15");
        ((Switch) row(a, "Send alerts").editor).performClick();
        find(a, Button.class).get(0).performClick();
        // Pausing the activity after leaving is what sends the edits, so the last settings request
        // carries them.
        controller.pause();
        TestSupport.drain();
        List<Map<String, Object>> pushed = server.received("/apps/settings");
        Map<?, ?> values = (Map<?, ?>) pushed.get(pushed.size() - 1).get("Values");
        assertEquals("Hall", values.get("deviceName"));
        // The heartbeat text 15 arrives as a number, which the stub decodes as a Long.
        assertEquals(15L, values.get("aemHeartbeatInterval"));
        assertEquals(false, values.get("alertsEnabled"));
        assertEquals("Hall", MokiASM.sharedInstance().getSettings().getJSONObject("Values").get("deviceName"));
    }

    @Test
    public void tabSwitchShowsOtherTab() throws Exception {
        enroll();
        AppSettingsHolderActivity a = holder(false);
        SettingsTabCell tabs = find(a, SettingsTabCell.class).get(0);
        // The second button in the tab bar selects tab index 1, which is saved as mode 1 in the
        // edited settings.
        tabs.buttonBar.getChildAt(1).performClick();
        TestSupport.drain();
        assertEquals(1, a.editedSettings.getInt("mode"));
        assertTrue(texts(a).endsWith("Refresh rate (seconds)|30|Show diagnostics||Simple|Expert|"));
    }

    private Button button(AppSettingsActivity a, String text) {
        for (Button b : find(a, Button.class)) {
            if (b.getText().toString().equals(text)) {
                return b;
            }
        }
        throw new AssertionError(text);
    }

    private void submit(AppSettingsActivity a, String code) throws Exception {
        // The first visible EditText is the enrollment code field.
        find(a, EditText.class).get(0).setText(code);
        button(a, "Submit").performClick();
    }

    @Test
    public void enrollWithGoodCode() throws Exception {
        AppSettingsHolderActivity a = holder(true);
        assertTrue(texts(a).contains("Status|Not Enrolled|Enrollment Code|"));
        submit(a, "ACME-1234");
        // Before drain, the progress text shows while the register request is pending.
        assertTrue(texts(a).contains("Enrolling|Checking invite|"));
        TestSupport.drain();
        assertTrue(texts(a).contains("|Status|Enrolled|Support ID|ACME-SUP-42|Support Phone Number|+1 555 0100|Enrollment Code|ACME-1234|Version|1.0|Enrolled With|Acme Corp|"));
        assertFalse(texts(a).contains("Enrolling"));
    }

    @Test
    public void emptyOrBadCodeDoesNotEnroll() throws Exception {
        AppSettingsHolderActivity a = holder(true);
        submit(a, "");
        TestSupport.drain();
        // An empty code sends no register request and opens no progress dialog.
        assertTrue(server.received("/apps/register").isEmpty());
        assertNull(a.enrollment.progressDialog);
        submit(a, "NOPE");
        TestSupport.drain();
        assertEquals("Enrollment failed: Bad Code", ShadowToast.getTextOfLatestToast());
        assertTrue(texts(a).contains("Not Enrolled"));
        // After a failed code, the toast names the failure and the progress dialog is gone.
        assertNull(a.enrollment.progressDialog);
    }

    @Test
    public void unenrollThroughConfirm() throws Exception {
        enroll();
        AppSettingsHolderActivity a = holder(true);
        button(a, "Unenroll this Device").performClick();
        // The confirm dialog's title and message must appear before Unenroll can be clicked.
        assertTrue(texts(a).contains("Unenroll Device?|This will unenroll this device.|"));
        button(a, "Unenroll").performClick();
        TestSupport.drain();
        assertEquals(1, server.received("/apps/unregister").size());
        assertTrue(texts(a).contains("Status|Not Enrolled|"));
        // The shared registration reports unregistered however it is fetched afterwards.
        assertFalse(AppRegistration.sharedInstance("", app).isRegistered());
    }

    @Test(timeout = 60000)
    @Config(qualifiers = "xxhdpi")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void textScaledOnceOnDenseScreen() throws Exception {
        AppSettingsHolderActivity a = holder(true);
        // At xxhdpi (scale 3), 60px is 20 units scaled once, and scaling twice would give 180px.
        assertEquals(60f, button(a, "Submit").getTextSize(), 1f);
        assertEquals(60f, find(a, TextView.class).stream().filter(t -> t.getText().toString().equals("Status")).findFirst().get().getTextSize(), 1f);
        JSONObject pane = new JSONObject("{'Type': 'TabPane', 'Key': 'mode', 'Tabs': [{'Title': 'A tab title far too wide for its button', 'Settings': []}]}");
        SettingsTabCell cell = new SettingsTabCell(a, pane, new JSONObject(), null, new ViewGroup.LayoutParams(-1, -1));
        // A tab title wider than its button must shrink to below 42px.
        assertTrue(((Button) cell.buttonBar.getChildAt(0)).getTextSize() < 42f);
    }

    @Test
    public void settingsListTakesPullAndListenerAfterItsView() throws Exception {
        android.app.Activity a = Robolectric.buildActivity(android.app.Activity.class).setup().get();
        AppSettingsFragment list = new AppSettingsFragment();
        a.getFragmentManager().beginTransaction().add(android.R.id.content, list).commitNow();
        // A pull broadcast that arrives before the fragment has any settings must not break it.
        app.sendBroadcast(new Intent(MokiASM.NOTIFICATION_PULL_FINISHED));
        TestSupport.drain();
        list.setSettings(new JSONObject());
        list.setSettingsArray(new JSONArray("[{'Type': 'Pane', 'Title': 'Advanced', 'Settings': []}]"));
        TestSupport.drain();
        final List<JSONObject> opened = new ArrayList<JSONObject>();
        // Setting the click listener after the list has been built must still take effect for the
        // rows already shown.
        list.setOnSettingClickedListener(opened::add);
        TestSupport.drain();
        list.settingsList.getChildAt(0).performClick();
        // The click hands over the JSON of the pane that was clicked.
        assertEquals("Advanced", opened.get(0).getString("Title"));
    }
}
