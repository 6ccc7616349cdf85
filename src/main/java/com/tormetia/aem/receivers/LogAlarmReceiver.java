package com.tormetia.aem.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.tormetia.aem.data.model.Schedule;
import com.tormetia.aem.utils.LoggingService;

/**
 * Stores a log row every five minutes.
 */
public class LogAlarmReceiver extends BroadcastReceiver {

    public static void schedule(Context context) {
        Alarms.set(context, LogAlarmReceiver.class, Schedule.getInstance(context).getLastLogTime(), Schedule.FIVE_MINS_MILLIS);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Alarms.startLoggingService(context, LoggingService.LOG_ALARM_RECEIVER);
        // LoggingService records the log time later on its queue, so the next alarm counts from now.
        Alarms.set(context, LogAlarmReceiver.class, System.currentTimeMillis(), Schedule.FIVE_MINS_MILLIS);
    }
}
