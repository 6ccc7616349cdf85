/*
 * Maps Schedule objects to rows of the Schedule table, using the database opened by the inherited
 * open(). open() must be called before any method here and paired with close().
 */
package com.tormetia.aem.data.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.tormetia.aem.data.SQLHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads and writes rows of the Schedule table. The times are stored as text.
 */
public class ScheduleDataAccess extends CommonDataAccess {
    /**
     * Column order matters: findAll reads the cursor by position, from the id at 0 through the
     * heartbeat time at 4.
     */
    private String[] allScheduleFields = {SQLHelper.COLUMN_ID,
            SQLHelper.COLUMN_LAST_LOG_TIME,
            SQLHelper.COLUMN_LAST_LOGS_PUSH_TIME,
            SQLHelper.COLUMN_LAST_STATS_PUSH_TIME,
            SQLHelper.COLUMN_LAST_HEART_BEAT_TIME};

    public ScheduleDataAccess(Context context) {
        super(context);
    }

    /**
     * Returns every row ordered by id, or an empty list for an empty table. The times are stored
     * as text and read back with getLong, which converts numeric text.
     */
    public List<Schedule> findAll() {
        List<Schedule> schedules = new ArrayList<Schedule>();
        Cursor cursor = database.query(SQLHelper.TABLE_SCHEDULE, allScheduleFields, null, null, null, null, SQLHelper.COLUMN_ID);
        try {
            while (cursor.moveToNext()) {
                Schedule schedule = new Schedule();
                schedule.setId(cursor.getLong(0));
                schedule.setLastLogTime(cursor.getLong(1));
                schedule.setLastlogsPushTime(cursor.getLong(2));
                schedule.setLastStatsPushTime(cursor.getLong(3));
                schedule.setLastHeartBeatTime(cursor.getLong(4));
                schedules.add(schedule);
            }
        } finally {
            cursor.close();
        }
        return schedules;
    }

    /**
     * Updates the schedule's row, or inserts one and gives the schedule its id.
     */
    public void save(Schedule schedule) {
        // No id column is put here, so an insert leaves the new row's id to the database.
        ContentValues values = new ContentValues();
        values.put(SQLHelper.COLUMN_LAST_LOG_TIME, String.valueOf(schedule.getLastLogTime()));
        values.put(SQLHelper.COLUMN_LAST_LOGS_PUSH_TIME, String.valueOf(schedule.getLastlogsPushTime()));
        values.put(SQLHelper.COLUMN_LAST_STATS_PUSH_TIME, String.valueOf(schedule.getLastStatsPushTime()));
        values.put(SQLHelper.COLUMN_LAST_HEART_BEAT_TIME, String.valueOf(schedule.getLastHeartBeatTime()));

        String[] id = {String.valueOf(schedule.getId())};
        // An id of 0 means the schedule was never saved, so it goes straight to insert. Otherwise
        // the row is updated by id. If no row matched, for example id 7 after its row was deleted,
        // a new row is inserted. The schedule's id then becomes the returned row id, which is -1
        // if the insert failed.
        if (schedule.getId() == 0 || database.update(SQLHelper.TABLE_SCHEDULE, values, SQLHelper.COLUMN_ID + " = ?", id) == 0) {
            schedule.setId(database.insert(SQLHelper.TABLE_SCHEDULE, null, values));
        }
    }

    public void deleteSchedule(Schedule schedule) {
        database.delete(SQLHelper.TABLE_SCHEDULE, SQLHelper.COLUMN_ID + " = ?", new String[]{String.valueOf(schedule.getId())});
    }
}
