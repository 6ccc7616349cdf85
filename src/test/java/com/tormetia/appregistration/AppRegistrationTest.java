/*
 * Drives AppRegistration against the stub management server and records each finished-registration
 * and finished-unregistration broadcast as action-suffix:message. It covers a good code (the
 * stored device details and the pull or push outcome), a bad code, unregistering, and a sync_logs
 * push notification reaching LoggingService. Each step that makes a request is followed by
 * TestSupport.drain() before any check.
 */
package com.tormetia.appregistration;

import static org.junit.Assert.*;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.tormetia.TestSupport;
import com.tormetia.aem.utils.LoggingService;
import com.tormetia.appregistration.model.Device;
import com.tormetia.asm.MokiASM;
import com.tormetia.stubs.ManagementServer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppRegistrationTest {
    private ManagementServer server;
    private Application app;
    private AppRegistration reg;
    private final List<String> messages = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        server = ManagementServer.start(ManagementServer.DEFAULT_PORT);
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter(AppRegistration.NOTIFICATION_REG_FINISHED);
        filter.addAction(AppRegistration.NOTIFICATION_UN_REG_FINISHED);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                // Dropping the first 29 characters of the action leaves names such as
                // REG_FINISHED, so entries read like REG_FINISHED:pull.
                messages.add(i.getAction().substring(29) + ":" + i.getStringExtra("message"));
            }
        }, filter, Context.RECEIVER_NOT_EXPORTED);
        reg = AppRegistration.sharedInstance("key", app);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void goodCodeRegistersAndSaysPullUnlessServerHoldsNoValues() throws Exception {
        reg.beginRegistration("ACME-1234");
        TestSupport.drain();
        Device d = Device.sharedInstance(app);
        assertTrue(reg.isRegistered());
        assertEquals("ACME-1234", reg.getShortCode());
        // The tenant handle, company, support ID and phone number all come from the stub's
        // register reply.
        assertEquals("acme Acme Corp ACME-SUP-42 +1 555 0100", d.getTenantHandle() + " " + d.getCompanyName()
                + " " + d.getSupportID() + " " + d.getContactNumber());
        assertEquals("key", server.received("/apps/register").get(0).get("apiKey"));
        assertTrue(d.getLastStartTime() > 0);
        // Once the stub's settings document holds no Values, the next registration reports push.
        server.setSettingsDocument("{\"Version\": \"1\", \"Groups\": []}");
        reg.beginRegistration("ACME-1234");
        TestSupport.drain();
        // After pushSettings has run, a third registration reports pull again.
        MokiASM.sharedInstance("key", app).pushSettings(null);
        reg.beginRegistration("ACME-1234");
        TestSupport.drain();
        assertEquals(List.of("REG_FINISHED:pull", "REG_FINISHED:push", "REG_FINISHED:pull"), messages);
    }

    @Test
    public void badCodeFailsAndUnregisteringForgets() throws Exception {
        reg.beginRegistration("NOPE");
        TestSupport.drain();
        assertFalse(reg.isRegistered());
        reg.beginRegistration("ACME-1234");
        // Unregistering is queued before the registration has been drained, and the broadcasts
        // show the registration finishing first.
        reg.beginUnregistering();
        TestSupport.drain();
        assertFalse(reg.isRegistered());
        // Unregistering clears the tenant handle, though the unregister request still sent acme.
        assertNull(Device.sharedInstance(app).getTenantHandle());
        assertEquals("acme", server.received("/apps/unregister").get(0).get("tenantHandle"));
        assertEquals(List.of("REG_FINISHED:FAILED", "REG_FINISHED:pull", "UN_REG_FINISHED:unregistered"), messages);
    }

    @Test
    public void syncLogsNotificationReachesLoggingService() throws Exception {
        reg.beginRegistration("ACME-1234");
        Robolectric.setupService(LoggingService.class);
        // Starting the service twice must still give a single log upload request for the one
        // notification.
        Robolectric.setupService(LoggingService.class);
        reg.receivedNotification(new JSONObject("{\"update\":\"sync_logs\"}"));
        TestSupport.drain();
        assertEquals(1, server.received("/apps/requestLogUploadURLS").size());
    }
}
