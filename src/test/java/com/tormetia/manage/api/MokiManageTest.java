/*
 * Tests MokiManage start-up: creating the shared instance installs a CrashReporter as the default
 * uncaught-exception handler. For a registered device it also starts the heartbeat service, and
 * for an unregistered one it leaves that service off. The previous handler is saved when the test
 * object is built and put back after each test.
 */
package com.tormetia.manage.api;

import static org.junit.Assert.*;

import android.app.Application;

import com.tormetia.TestSupport;
import com.tormetia.appregistration.model.Device;
import com.tormetia.manage.api.exceptionhandling.CrashReporter;
import com.tormetia.stubs.ManagementServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MokiManageTest {
    private ManagementServer server;
    private Application app;
    private final Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        server = ManagementServer.start(ManagementServer.DEFAULT_PORT);
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        // Restoring the handler keeps the CrashReporter from leaking into later tests in the same
        // JVM.
        Thread.setDefaultUncaughtExceptionHandler(handler);
        server.stop();
    }

    @Test
    public void startInstallsCrashReporterAndStartsAemWhenRegistered() throws Exception {
        Device d = Device.sharedInstance(app);
        d.setTenantHandle("acme");
        d.setRegistered();
        // The device is marked registered and saved before MokiManage is created, so start-up
        // reads it as registered.
        d.save();
        assertTrue(MokiManage.sharedInstance("key", app).isRegistered());
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashReporter);
        TestSupport.drain();
        assertTrue(d.getLastStartTime() > 0);
        // Start-up sends a heartbeat with status startup and records the start time.
        assertEquals("startup", server.received("/apps/heartbeat").get(0).get("status"));
    }

    @Test
    public void startOfUnregisteredDeviceLeavesAemOff() throws Exception {
        assertFalse(MokiManage.sharedInstance("key", app).isRegistered());
        TestSupport.drain();
        // A last start time of zero shows that no start was recorded.
        assertEquals(0, Device.sharedInstance(app).getLastStartTime());
    }
}
