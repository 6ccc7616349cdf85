package com.tormetia.aem.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class DailyRedundancyAlarmReceiver extends BroadcastReceiver {

    public static void schedule(Context context) {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
