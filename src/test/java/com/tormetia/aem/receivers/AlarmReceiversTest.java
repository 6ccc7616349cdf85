/*
 * Drives the alarm receivers through ShadowAlarmManager. The heartbeat alarm starts LoggingService
 * and comes back fifteen minutes later. The daily alarm starts no service and re-arms four alarms,
 * timed from the last runs saved in Schedule.
 */
package com.tormetia.aem.receivers;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.os.Looper;
import com.tormetia.TestSupport;
import com.tormetia.aem.data.model.Schedule;
import com.tormetia.aem.utils.LoggingService;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class AlarmReceiversTest {
	Application app = RuntimeEnvironment.getApplication();
	ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
	}

	/**
	 * Fires the earliest alarm and idles the main looper so its receiver runs, then returns the
	 * next started service, or null when none was started.
	 */
	Intent fireNext() {
		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(app).getNextStartedService();
	}

	/**
	 * getNextScheduledAlarm removes the alarm it returns, so successive calls step through the
	 * pending alarms in time order and give milliseconds until each one.
	 */
	long next() {
		return alarms.getNextScheduledAlarm().triggerAtTime - System.currentTimeMillis();
	}

	@Test
	public void alarmStartsLoggingServiceAndComesBackAfterItsInterval() {
		HeartBeatAlarmReceiver.schedule(app);
		assertTrue(alarms.peekNextScheduledAlarm().triggerAtTime <= System.currentTimeMillis() + 2000);
		Intent started = fireNext();
		assertEquals(LoggingService.class.getName(), started.getComponent().getClassName());
		assertEquals(LoggingService.HEART_BEAT_ALARM_RECEIVER, started.getIntExtra("intent_origin", 0));
		assertEquals(Schedule.FIFTEEN_MINS_MILLIS, next(), 5000);
		// After the one re-armed alarm has been taken, nothing remains.
		assertTrue(alarms.getScheduledAlarms().isEmpty());
	}

	@Test
	public void dailyAlarmRearmsAllFourFromTheirLastRuns() {
		Schedule schedule = Schedule.getInstance(app);
		// The last log was saved 60 s ago, so its alarm is expected 5 min − 60 s from now; the
		// timing checks below allow 5 s either way.
		schedule.setLastLogTime(System.currentTimeMillis() - 60000);
		schedule.setLastlogsPushTime(System.currentTimeMillis());
		schedule.save();
		DailyRedundancyAlarmReceiver.schedule(app);
		assertNull(fireNext());
		assertEquals(4, alarms.getScheduledAlarms().size());
		assertEquals(2000, next(), 5000);
		assertEquals(Schedule.FIVE_MINS_MILLIS - 60000, next(), 5000);
		assertEquals(Schedule.ONE_HOUR_MILLIS, next(), 5000);
		assertEquals(Schedule.ONE_DAY_MILLIS, next(), 5000);
	}
}
