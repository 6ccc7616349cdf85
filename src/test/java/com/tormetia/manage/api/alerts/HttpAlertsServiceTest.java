package com.tormetia.manage.api.alerts;

import static org.junit.Assert.*;

import android.app.Application;

import com.tormetia.TestSupport;
import com.tormetia.appregistration.threading.BackgroundThreadQueue;
import com.tormetia.stubs.ManagementServer;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HttpAlertsServiceTest {
    private ManagementServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        server = ManagementServer.start(ManagementServer.DEFAULT_PORT);
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void alertsArePostedAndCleared() throws Exception {
        final CountDownLatch hold = new CountDownLatch(1);
        BackgroundThreadQueue.sharedInstance().enqueue(new Runnable() {
            public void run() {
                try {
                    hold.await();
                } catch (InterruptedException ignored) {
                }
            }
        });
        AlertManager alerts = AlertManager.instance(app, "acme", "d1");
        alerts.sendAlert("lowBattery", "10%");
        alerts.clearAlerts("door");
        hold.countDown();
        TestSupport.drain();
        List<Map<String, Object>> posts = server.received("/apps/alerts");
        assertEquals("[{alertid=lowBattery, message=10%}]", posts.get(0).get("alerts").toString());
        assertEquals("clear", posts.get(1).get("action"));
        assertEquals("[{alertid=door}]", posts.get(1).get("alerts").toString());
        assertEquals("acme", posts.get(1).get("tenantHandle"));
    }

    @Test
    public void refusedAlertsAreNotTaken() throws Exception {
        assertFalse(HttpAlertsService.postAlerts(new JSONObject("{\"alerts\":[]}"), app, "nobody", "d1"));
    }
}
