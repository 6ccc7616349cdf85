package com.tormetia.aem.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.tormetia.aem.data.model.Schedule;

/**
 * Re-arms the other alarms once a day, so an alarm that was lost comes back within a day.
 */
public class DailyRedundancyAlarmReceiver extends BroadcastReceiver {

    public static void schedule(Context context) {
        Alarms.set(context, DailyRedundancyAlarmReceiver.class, System.currentTimeMillis(), Schedule.ONE_DAY_MILLIS);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        LogAlarmReceiver.schedule(context);
        StoreLogsAlarmReceiver.schedule(context);
        HeartBeatAlarmReceiver.schedule(context);
        schedule(context);
    }
}
