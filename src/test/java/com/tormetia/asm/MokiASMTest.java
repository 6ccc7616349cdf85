/*
 * Tests MokiASM's settings store against the stub server: pulling the stub document, pulling a
 * newer version over values already held, and pushing edited values. Each pull is counted through
 * the pull-finished broadcast, and work is drained before checks. Settings start out as an empty
 * Values object until a pull or push fills them.
 */
package com.tormetia.asm;

import static org.junit.Assert.*;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.tormetia.TestSupport;
import com.tormetia.appregistration.model.Device;
import com.tormetia.stubs.ManagementServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MokiASMTest {
    private ManagementServer server;
    private MokiASM asm;
    private int pulls;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        server = ManagementServer.start(ManagementServer.DEFAULT_PORT);
        Application app = RuntimeEnvironment.getApplication();
        Device.sharedInstance(app).setTenantHandle("acme");
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                // Counts pull-finished broadcasts, so tests can check that each pull is announced
                // exactly once.
                pulls++;
            }
        }, new IntentFilter(MokiASM.NOTIFICATION_PULL_FINISHED), Context.RECEIVER_NOT_EXPORTED);
        asm = MokiASM.sharedInstance("key", app);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private JSONObject values() {
        return asm.getSettings().optJSONObject("Values");
    }

    @Test
    public void pullStoresDocumentAndBroadcasts() throws Exception {
        // Before any pull, the store holds only an empty Values object.
        assertEquals("{\"Values\":{}}", asm.getSettings().toString());
        asm.pullSettings();
        TestSupport.drain();
        assertEquals(1, pulls);
        assertEquals("1", asm.getSettings().getString("Version"));
        assertEquals(1, asm.getSettings().getJSONArray("Groups").length());
        assertEquals(60, values().getInt("aemHeartbeatInterval"));
    }

    @Test
    public void pullOfNewVersionKeepsStoredValues() throws Exception {
        asm.pullSettings();
        TestSupport.drain();
        // The stub file is read relative to the working directory and altered into version 2, with
        // a new deviceName and an extra key added after the 60.
        server.setSettingsDocument(Files.readString(Path.of("stubs/data/settings.json"))
                .replace("\"1\"", "\"2\"").replace("Lobby kiosk", "New").replace("60", "60, \"extra\": 1"));
        asm.pullSettings();
        TestSupport.drain();
        assertEquals(2, pulls);
        assertEquals("2", asm.getSettings().getString("Version"));
        // The stored deviceName outlives the pull of version 2, while the key that is new, extra,
        // is added.
        assertEquals("Lobby kiosk", values().getString("deviceName"));
        assertEquals(1, values().getInt("extra"));
    }

    @Test
    public void pushStoresValuesAndReachesServer() throws Exception {
        asm.pushSettings(new JSONObject("{\"deviceName\":\"Desk\"}"));
        TestSupport.drain();
        assertEquals("Desk", values().getString("deviceName"));
        Map<String, Object> body = server.received("/apps/settings").get(0);
        assertEquals("key acme", body.get("apiKey") + " " + body.get("tenantHandle"));
        // Map.of equality proves that the pushed Values hold deviceName alone.
        assertEquals(Map.of("deviceName", "Desk"), body.get("Values"));
    }
}
