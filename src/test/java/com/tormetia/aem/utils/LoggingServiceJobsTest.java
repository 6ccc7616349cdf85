/*
 * Calls LoggingService.onHandleIntent directly for each intent origin, then drains the queued
 * work. It checks stored log rows, uploads and posts at a local ManagementServer, the wake lock,
 * and how getHeartbeatInterval reads the pushed settings. Every test starts with tenant "acme"
 * set.
 */
package com.tormetia.aem.utils;

import static org.junit.Assert.*;

import android.app.Application;
import android.content.Intent;
import com.tormetia.TestSupport;
import com.tormetia.aem.data.model.*;
import com.tormetia.appregistration.model.Device;
import com.tormetia.asm.MokiASM;
import com.tormetia.stubs.ManagementServer;
import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class LoggingServiceJobsTest {
	Application app = RuntimeEnvironment.getApplication();
	ManagementServer server;
	LoggingService service;

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
		server = ManagementServer.start(ManagementServer.DEFAULT_PORT);
		Device.sharedInstance(app).setTenantHandle("acme");
		service = Robolectric.setupService(LoggingService.class);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * The command extra may be null; the drain lets the service's queued uploads finish before
	 * anything is checked.
	 */
	void handle(int origin, String command) throws Exception {
		service.onHandleIntent(new Intent().putExtra("intent_origin", origin).putExtra("command", command));
		TestSupport.drain();
	}

	/**
	 * Counts the log rows currently stored, using its own open and close.
	 */
	int storedLogs() {
		LogDataAccess logs = new LogDataAccess(app);
		logs.open();
		int count = logs.findAll().size();
		logs.close();
		return count;
	}

	int sent(String path) {
		return server.received(path).size();
	}

	@Test
	public void logRowIsStoredThenUploadedAndCleared() throws Exception {
		// The log alarm stores one row. The store-logs alarm then uploads the rows as a JSON
		// array, clears the table and reports "COMPLETED".
		handle(LoggingService.LOG_ALARM_RECEIVER, null);
		assertEquals(1, storedLogs());
		handle(LoggingService.STORE_LOGS_ALARM_RECEIVER, null);
		assertEquals(0, storedLogs());
		assertTrue(new String(server.uploads().values().iterator().next()).matches("\\[\\{.*\\}\\]"));
		assertEquals("COMPLETED", server.received("/apps/reportAppLogsStatus").get(0).get("status"));
	}

	@Test
	public void idleHeartbeatIsSentWhenDueAndNotAgainTooSoon() throws Exception {
		handle(LoggingService.HEART_BEAT_ALARM_RECEIVER, null);
		// A second heartbeat right after the first is not sent, leaving one "idle" post.
		handle(LoggingService.HEART_BEAT_ALARM_RECEIVER, null);
		assertEquals(1, sent("/apps/heartbeat"));
		assertEquals("idle", server.received("/apps/heartbeat").get(0).get("status"));
	}

	@Test
	public void commandAndComplianceIntentsReachTheServer() throws Exception {
		handle(LoggingService.COMMAND_RECEIVER, "{command:status}");
		handle(LoggingService.COMPLIANCE_ALARM_RECEIVER, null);
		assertEquals(1, sent("/apps/status"));
		assertEquals(1, sent("/apps/complianceReport"));
		// After a command that is not JSON, the wake lock must no longer be held.
		handle(LoggingService.COMMAND_RECEIVER, "status");
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	@Test
	public void missingTenantSendsNothingButTheHeartbeatStillCounts() throws Exception {
		// With no tenant, the log row stays stored and the heartbeat time is still recorded, but
		// nothing reaches the server.
		Device.sharedInstance(app).setTenantHandle(null);
		handle(LoggingService.LOG_ALARM_RECEIVER, null);
		handle(LoggingService.STORE_LOGS_ALARM_RECEIVER, null);
		handle(LoggingService.HEART_BEAT_ALARM_RECEIVER, null);
		handle(LoggingService.COMMAND_RECEIVER, "{command:status}");
		assertEquals(1, storedLogs());
		assertTrue(Schedule.getInstance(app).getLastHeartBeatTime() > 0);
		assertEquals(0, sent("/apps/heartbeat") + sent("/apps/status") + sent("/apps/requestLogUploadURLS"));
	}

	long interval(int minutes) throws Exception {
		// Pushes the interval in minutes and drains the queue so the setting is saved before it is
		// read back.
		MokiASM.sharedInstance("", app).pushSettings(new JSONObject().put("aemHeartbeatInterval", minutes));
		TestSupport.drain();
		return LoggingService.getHeartbeatInterval(app);
	}

	@Test
	public void heartbeatIntervalRules() throws Exception {
		// 0 gives 3 600 000 ms (one hour), 5 gives 900 000 ms (fifteen minutes), 30 gives 1 800
		// 000 ms, and −1 comes back as −1 × 60 000 = −60 000.
		assertEquals(3600000, interval(0));
		assertEquals(-60000, interval(-1));
		assertEquals(900000, interval(5));
		assertEquals(1800000, interval(30));
	}
}
