/*
 * Checks that VersionMigrator carries the values stored under an old settings document into a
 * newer one. The shared groups hold a toggle, a pane with a nested text field, a plain text field
 * and a tab pane, so values inside a pane are covered as well. Keys that only the new document has
 * are kept, and keys that only the old one has are dropped.
 */
package com.tormetia.asm.settings.utils;

import static org.junit.Assert.assertEquals;

import com.tormetia.TestSupport;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VersionMigratorTest {
    private static final String GROUPS = "'Groups':[{'Title':'General','Settings':[{'Type':'Toggle','Key':'alertsEnabled'},"
            + "{'Type':'Pane','Key':'advanced','Settings':[{'Type':'Text','Key':'deviceName'}]},{'Type':'Text','Key':'aemHeartbeatInterval'},"
            + "{'Type':'TabPane','Key':'mode','Tabs':[{'Title':'Simple','Settings':[]}]}]}]";

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
    }

    @Test
    public void carriesOldValuesIntoNewSettingsDocument() throws Exception {
        JSONObject old = new JSONObject("{'Version':'1'," + GROUPS + ",'Values':{'alertsEnabled':false,"
                + "'deviceName':'Lobby kiosk','aemHeartbeatInterval':'30','mode':1,'retired':true}}");
        JSONObject fresh = new JSONObject("{'Version':'2'," + GROUPS + ",'Values':{'alertsEnabled':true,"
                + "'deviceName':'','aemHeartbeatInterval':60,'mode':0,'added':'x'}}");

        // The new document is passed as both the second and the third argument.
        JSONObject migrated = VersionMigrator.migrateOldSettingsIntoNewSettings(old, fresh, fresh);
        assertEquals("2", migrated.getString("Version"));
        // Old values win for alertsEnabled, the nested deviceName and mode, while the old string
        // '30' does not replace the new number 60. The new key added survives and the old key
        // retired is gone.
        assertEquals(new JSONObject("{'alertsEnabled':false,'deviceName':'Lobby kiosk','aemHeartbeatInterval':60,'mode':1,"
                + "'added':'x'}").toString(), migrated.getJSONObject("Values").toString());
    }
}
