/*
 * Keeps one process-wide record of when heartbeats, logs and pushes last ran, loaded once from
 * storage through ScheduleDataAccess. getInstance builds the shared instance under a lock and
 * attaches the context that save and delete later use to reopen the data access. getNextAlarmTime
 * turns a stored last time and an interval into the moment the next alarm should fire.
 */
package com.tormetia.aem.data.model;

import android.content.Context;

import java.io.Serializable;
import java.util.List;

public class Schedule implements Serializable {

    static final long serialVersionUID = 1L;
    static final String TAG = "Schedule";
    /**
     * Shared instance filled by getInstance; lock guards its first creation so concurrent callers
     * load it only once.
     */
    private static Schedule instance;
    private static final Object lock = new Object();
    private Context context;
    private long lastHeartBeatTime;
    private long lastLogTime;
    private long lastStatsPushTime;
    private long lastlogsPushTime;
    private long id;

    /**
     * Intervals in milliseconds, computed in int arithmetic; the largest, 86400000 for a day,
     * stays well under the int limit.
     */
    public static final long FIVE_MINS_MILLIS = 5 * 60 * 1000;
    public static final long FIFTEEN_MINS_MILLIS = 15 * 60 * 1000;
    public static final long ONE_HOUR_MILLIS = 60 * 60 * 1000;
    public static final long ONE_DAY_MILLIS = 24 * 60 * 60 * 1000;

    /**
     * Only the first stored schedule is used, and with none stored a fresh one with all times zero
     * is created. If loading throws before an instance is assigned, the error is logged, null is
     * returned and a later call tries again.
     */
    public static Schedule getInstance(Context context) {

        synchronized (lock) {
            if (instance == null) {
                try {

                    ScheduleDataAccess scheduleProvider = new ScheduleDataAccess(context);
                    scheduleProvider.open();

                    List<Schedule> list = scheduleProvider.findAll();

                    if (list.size() > 0) {
                        instance = list.get(0);
                    } else {
                        instance = new Schedule();
                    }

                    // A loaded or new schedule has no context until this point, and save and
                    // delete depend on it.
                    instance.context = context;

                    scheduleProvider.close();

                } catch (Exception e) {
                    android.util.Log.e(TAG, e.getLocalizedMessage(), e);
                }
            }
        }

        return instance;
    }

    public long getId() {
        return id;
    }


    public void setId(long id) {
        this.id = id;
    }

    public long getLastHeartBeatTime() {
        return lastHeartBeatTime;
    }


    public void setLastHeartBeatTime(long lastHeartBeatTime) {
        this.lastHeartBeatTime = lastHeartBeatTime;
    }

    public long getLastLogTime() {
        return lastLogTime;
    }


    public void setLastLogTime(long lastLogTime) {
        this.lastLogTime = lastLogTime;
    }


    public long getLastStatsPushTime() {
        return lastStatsPushTime;
    }


    public void setLastStatsPushTime(long lastStatsPushTime) {
        this.lastStatsPushTime = lastStatsPushTime;
    }


    public long getLastlogsPushTime() {
        return lastlogsPushTime;
    }


    public void setLastlogsPushTime(long lastlogsPushTime) {
        this.lastlogsPushTime = lastlogsPushTime;
    }


    /**
     * Errors are logged and swallowed, so callers cannot tell whether the write succeeded; delete
     * behaves the same way.
     */
    public void save() {
        try {

            ScheduleDataAccess scheduleProvider = new ScheduleDataAccess(context);
            scheduleProvider.open();

            scheduleProvider.save(this);

            scheduleProvider.close();

        } catch (Exception e) {
            android.util.Log.e(TAG, e.getLocalizedMessage(), e);
        }
    }

    public void delete() {
        try {

            ScheduleDataAccess scheduleProvider = new ScheduleDataAccess(context);
            scheduleProvider.open();

            scheduleProvider.deleteSchedule(this);

            scheduleProvider.close();

        } catch (Exception e) {
            android.util.Log.e(TAG, e.getLocalizedMessage(), e);
        }
    }

    /**
     * A zero last time means the alarm never ran, so it is set two seconds ahead. Otherwise, with
     * a 15 minute interval and the last alarm 10 minutes ago, 300000 ms remain and the result is
     * now plus 5 minutes; at 20 minutes ago the remainder is negative and now is returned.
     */
    public long getNextAlarmTime(long lastAlarmTime, long alarmInterval) {

        long nextAlarmTime;
        long timeSinceLastAlarm;
        long timeUntilNextAlarm;
        long now = System.currentTimeMillis();

        if (lastAlarmTime == 0) {
            nextAlarmTime = now + (2 * 1000);
        } else {
            timeSinceLastAlarm = now - lastAlarmTime;

            timeUntilNextAlarm = alarmInterval - timeSinceLastAlarm;

            if (timeUntilNextAlarm < 1) {
                nextAlarmTime = now;
            } else {
                nextAlarmTime = now + timeUntilNextAlarm;
            }
        }

        return nextAlarmTime;
    }
}
