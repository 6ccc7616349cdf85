/*
 * Starts the device monitoring work and pushes status updates, with both entry points putting
 * their work as a Runnable on the shared BackgroundThreadQueue instead of doing it inline. run
 * saves the start time on the shared Device. Then, unless the app bundles an asset named
 * disable_aem, it stamps the heartbeat time in Schedule, sends a heartbeat tagged as enrollment or
 * start-up through AEMHttpService, and schedules four alarm receivers. updateStatus only builds a
 * fresh Log snapshot and sends it with putStatus. Exceptions from the heartbeat and status calls
 * are logged and not rethrown.
 */
package com.tormetia.aem;

import android.content.Context;
import android.util.Log;

import com.tormetia.aem.data.model.Schedule;
import com.tormetia.aem.http.AEMHttpService;
import com.tormetia.aem.receivers.DailyRedundancyAlarmReceiver;
import com.tormetia.aem.receivers.HeartBeatAlarmReceiver;
import com.tormetia.aem.receivers.LogAlarmReceiver;
import com.tormetia.aem.receivers.StoreLogsAlarmReceiver;
import com.tormetia.aem.utils.LoggingService;
import com.tormetia.appregistration.model.Device;
import com.tormetia.appregistration.threading.BackgroundThreadQueue;

public class AEManager
{
    public static void run(final Context context, final String tenantHandle, final String deviceId, final boolean isEnrollment)
    {
        BackgroundThreadQueue.sharedInstance().enqueue(new Runnable()
        {
            @Override
            public void run()
            {
                // track the last startup time (app up)
                Device device = Device.sharedInstance(context);
                // The start time is saved before the disabled check, so it is recorded even when
                // AEM is disabled.
                device.setlastStartTime(System.currentTimeMillis());
                device.save();

                boolean aemDisabled = false;

                try
                {
                    // AEM is disabled when the "disable_aem" asset is bundled with the app
                    context.getAssets().open("disable_aem").close();
                    // Reached only when the asset opened; a missing asset throws, is swallowed
                    // below, and leaves AEM enabled.
                    aemDisabled = true;

                    Log.e("AEMManager", "AEM is disabled");
                }
                catch (Exception ignore)
                {
                }

                if (!aemDisabled)
                {
                    Log.e("AEMManager", "running AEM with tenantHandle " + tenantHandle + " and deviceId " + deviceId);

                    // collect the log data
                    com.tormetia.aem.data.model.Log log = new com.tormetia.aem.data.model.Log(context);

                    try
                    {
                        // update last heart beat time
                        Schedule schedule = Schedule.getInstance(context);
                        // The heartbeat time is saved before the network call, so it is stamped
                        // even when that call throws.
                        schedule.setLastHeartBeatTime(System.currentTimeMillis());
                        schedule.save();

                        // isEnrollment picks ENROLLMENT, otherwise START_UP is sent as the status.
                        AEMHttpService.runHeartBeatWithStatus(isEnrollment?LoggingService.ENROLLMENT:LoggingService.START_UP, tenantHandle, deviceId, context, log);
                    }
                    catch (Exception e)
                    {
                        // Catching here keeps a failed heartbeat from stopping the alarm
                        // scheduling that follows.
                        Log.e("AEMManager", e.getMessage(), e);
                    }

                    // All four alarms are scheduled on every enabled run, whatever the heartbeat
                    // outcome.
                    DailyRedundancyAlarmReceiver.schedule(context);
                    LogAlarmReceiver.schedule(context);
                    StoreLogsAlarmReceiver.schedule(context);
                    HeartBeatAlarmReceiver.schedule(context);
                }
            }
        });
    }

    public static void updateStatus(final Context context, final String tenantHandle, final String deviceId)
    {
        BackgroundThreadQueue.sharedInstance().enqueue(new Runnable()
        {
            @Override
            public void run()
            {
                // collect the log data
                com.tormetia.aem.data.model.Log log = new com.tormetia.aem.data.model.Log(context);

                try
                {
                    // Any failure is logged only, so the status is not retried from here.
                    AEMHttpService.putStatus(log, tenantHandle, deviceId, context);
                }
                catch (Exception e)
                {
                    Log.e("AEMManager", e.getMessage(), e);
                }
            }
        });
    }
}
