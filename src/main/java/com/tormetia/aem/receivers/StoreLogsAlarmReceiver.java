/*
 * Runs the store-logs job of LoggingService from a repeating alarm: each firing records and saves
 * the push time, starts the service, and sets the alarm again with that time as its base and a
 * one-hour interval.
 */
package com.tormetia.aem.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.tormetia.aem.data.model.Schedule;
import com.tormetia.aem.utils.LoggingService;

/**
 * Uploads the stored logs every hour.
 */
public class StoreLogsAlarmReceiver extends BroadcastReceiver {

    public static void schedule(Context context) {
        Alarms.set(context, StoreLogsAlarmReceiver.class, Schedule.getInstance(context).getLastlogsPushTime(), Schedule.ONE_HOUR_MILLIS);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The push time is recorded here, where the upload is started.
        Schedule schedule = Schedule.getInstance(context);
        // The time is set and saved before schedule() reads it back as the base for the next
        // alarm.
        schedule.setLastlogsPushTime(System.currentTimeMillis());
        schedule.save();
        Alarms.startLoggingService(context, LoggingService.STORE_LOGS_ALARM_RECEIVER);
        schedule(context);
    }
}
