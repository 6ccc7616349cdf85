package com.tormetia.aem.receivers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.tormetia.aem.data.model.Schedule;
import com.tormetia.aem.utils.LoggingService;

/**
 * What the alarm receivers share: setting a receiver's alarm, and starting LoggingService.
 */
class Alarms {

    /** Sets the receiver's alarm at Schedule's next alarm time after lastTime; a new set replaces the pending one. */
    static void set(Context context, Class<?> receiver, long lastTime, long interval) {
        long time = Schedule.getInstance(context).getNextAlarmTime(lastTime, interval);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, new Intent(context, receiver), PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        manager.set(AlarmManager.RTC_WAKEUP, time, pendingIntent);
    }

    static void startLoggingService(Context context, int origin) {
        Intent intent = new Intent(context, LoggingService.class);
        intent.putExtra("intent_origin", origin);
        context.startService(intent);
    }
}
