package com.tormetia.aem.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.tormetia.aem.data.model.Schedule;
import com.tormetia.aem.utils.LoggingService;

/**
 * Asks LoggingService for an idle heartbeat every fifteen minutes, the shortest heartbeat interval;
 * LoggingService sends one only when the configured interval has passed.
 */
public class HeartBeatAlarmReceiver extends BroadcastReceiver {

    public static void schedule(Context context) {
        Alarms.set(context, HeartBeatAlarmReceiver.class, Schedule.getInstance(context).getLastHeartBeatTime(), Schedule.FIFTEEN_MINS_MILLIS);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Alarms.startLoggingService(context, LoggingService.HEART_BEAT_ALARM_RECEIVER);
        // The heartbeat time moves only when one is sent, so the next alarm counts from now.
        Alarms.set(context, HeartBeatAlarmReceiver.class, System.currentTimeMillis(), Schedule.FIFTEEN_MINS_MILLIS);
    }
}
