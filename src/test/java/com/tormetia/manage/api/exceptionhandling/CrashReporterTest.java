/*
 * Checks the crash path on a registered device. MokiManage.sharedInstance installs CrashReporter
 * over a recording handler. An IllegalStateException passed to it must be sent to the stub server
 * as a heartbeat with status "crash", stored as a log row with the OS version, and then handed to
 * the earlier handler.
 */
package com.tormetia.manage.api.exceptionhandling;

import static org.junit.Assert.*;

import android.app.Application;
import com.tormetia.TestSupport;
import com.tormetia.aem.data.model.LogDataAccess;
import com.tormetia.appregistration.model.Device;
import com.tormetia.manage.api.MokiManage;
import com.tormetia.stubs.ManagementServer;
import java.util.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

@RunWith(RobolectricTestRunner.class)
public class CrashReporterTest {
	@Test
	public void crashIsSavedWithStatusSentAsCrashHeartbeatThenHandedOn() throws Exception {
		TestSupport.reset();
		Application app = RuntimeEnvironment.getApplication();
		ManagementServer server = ManagementServer.start(ManagementServer.DEFAULT_PORT);
		Device device = Device.sharedInstance(app);
		device.setTenantHandle("acme");
		// Registered and saved, so MokiManage.sharedInstance also starts AEM.
		device.setRegistered();
		device.save();
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		List<Map<String, Object>> sent;
		List<String> handedOn = new ArrayList<>();
		try {
			// Records the message plus the heartbeats the server held at that moment; "boom2"
			// means two had arrived before it ran.
			Thread.setDefaultUncaughtExceptionHandler((t, e) -> handedOn.add(e.getMessage() + server.received("/apps/heartbeat").size()));
			MokiManage.sharedInstance("key", app);
			Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
			TestSupport.drain();
			sent = server.received("/apps/heartbeat");
		} finally {
			// The default handler is process-wide, so it is put back even when the test fails.
			Thread.setDefaultUncaughtExceptionHandler(before);
			server.stop();
		}
		// Equal only when the crash heartbeat arrived before the handing on, and the handing on
		// ran once.
		assertEquals(Arrays.asList("boom" + sent.size()), handedOn);
		Map<String, Object> crash = sent.get(sent.size() - 1);
		assertEquals("crash", crash.get("status"));
		assertTrue(crash.get("log").toString().contains("boom"));
		LogDataAccess logs = new LogDataAccess(app);
		logs.open();
		assertTrue(logs.findAll().get(0).getDeviceStatus().getCrash().contains("IllegalStateException: boom"));
		assertNotNull(logs.findAll().get(0).getDeviceStatus().getOSVersion());
		logs.close();
	}
}
