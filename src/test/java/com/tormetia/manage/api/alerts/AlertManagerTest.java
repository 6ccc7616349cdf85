/*
 * Tests AlertManager's queueing and throttling of alerts sent to the stub server. lastSent writes
 * the time of the last send to shared preferences, which moves the device in or out of the 900000
 * ms throttle window. posted(i) gives the i-th alerts request with the tenant handle and device ID
 * removed, or none. A throttled send schedules an alarm, and firing that alarm posts what was
 * queued.
 */
package com.tormetia.manage.api.alerts;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.os.Looper;
import com.tormetia.TestSupport;
import com.tormetia.stubs.ManagementServer;
import java.util.List;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class AlertManagerTest {
	Application app = RuntimeEnvironment.getApplication();
	ManagementServer server;

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
		server = ManagementServer.start(ManagementServer.DEFAULT_PORT);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	void lastSent(long agoMillis) {
		// Setting the last send 900001 ms in the past puts it just outside the 15-minute window,
		// and 0 ms puts it inside.
		app.getSharedPreferences("mokimanagealarmmanagerpeferences", 0).edit()
				.putLong("lastalarmtime", System.currentTimeMillis() - agoMillis).commit();
	}

	String posted(int i) {
		List<?> bodies = server.received("/apps/alerts");
		return bodies.size() > i ? bodies.get(i).toString().replace(", tenantHandle=acme, deviceId=d1", "") : "none";
	}

	@Test
	public void alertIsSentThenThrottledUntilTheAlarmSendsIt() throws Exception {
		AlertManager alerts = AlertManager.instance(app, "acme", "d1");
		alerts.sendAlert("battery", "12%");
		TestSupport.drain();
		assertEquals("{alerts=[{alertid=battery, message=12%}]}", posted(0));
		// Each send is followed by a clear request, which here lists no ids.
		assertEquals("{action=clear, alerts=[]}", posted(1));
		alerts.sendAlerts("disk");
		TestSupport.drain();
		assertEquals("none", posted(2));
		ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
		// The throttled send schedules an alarm about 15 minutes ahead, allowed to be off by up to
		// 5 seconds.
		assertEquals(System.currentTimeMillis() + 900000, alarms.peekNextScheduledAlarm().triggerAtTime, 5000);
		lastSent(900001);
		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		// The alarm's work runs on the main looper, which must be idled before draining.
		shadowOf(Looper.getMainLooper()).idle();
		TestSupport.drain();
		assertEquals("{alerts=[{alertid=disk}]}", posted(2));
	}

	@Test
	public void alertsAndClearsAreKeptOncePerIdUntilPostedAndTheLastWordWins() throws Exception {
		lastSent(0);
		AlertManager alerts = AlertManager.instance(app, "acme", "d1");
		alerts.sendAlerts("a", "a", "b");
		alerts.clearAlerts("a", "a", "c");
		alerts.sendAlerts("b", "c");
		lastSent(900001);
		alerts.sendAlerts();
		TestSupport.drain();
		// The net result of the calls: a is sent, then cleared, and ends cleared once; b is kept
		// once; c is cleared, then sent again, and ends as an alert.
		assertEquals("{alerts=[{alertid=b}, {alertid=c}]}", posted(0));
		assertEquals("{action=clear, alerts=[{alertid=a}]}", posted(1));
		lastSent(900001);
		alerts.sendAlerts();
		TestSupport.drain();
		// After the flush the queue is empty, so the next send posts an empty clear.
		assertEquals("{action=clear, alerts=[]}", posted(3));
	}

	@Test
	public void alertsRefusedForAMissingTenantStayQueuedAndUnthrottled() throws Exception {
		AlertManager.instance(app, "", "d1").sendAlerts("a");
		TestSupport.drain();
		// The queued alert outlives the reset.
		TestSupport.reset();
		AlertManager.instance(app, "acme", "d1").sendAlerts();
		TestSupport.drain();
		// The refused attempt left two bodies on the stub server, so the retried alert is the
		// third, and it posts at once without waiting out a throttle.
		assertEquals("{alerts=[{alertid=a}]}", posted(2));
	}
}
