/*
 * Stores one device status snapshot across five related tables and reads the whole set back. save
 * writes the memory and storage rows first, then the DeviceStatus row that holds their ids, then
 * one KnownProcesses row per process keyed by the device status id, and last the Log row that
 * points at the device status. findAll walks the Log table and, through toLog, follows those ids
 * back with one query per related table. The column arrays fix the index order that toLog reads
 * by, and every method works on the database inherited from CommonDataAccess.
 */
package com.tormetia.aem.data.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

public class LogDataAccess extends CommonDataAccess {

    /**
     * Columns of the Log table in the order toLog reads them: index 0 is the log id and index 1
     * the device status id.
     */
    private String[] allLogFields = {
            "id",
            "DeviceStatus"
    };

    /**
     * Column order here fixes the numeric indexes used in toLog, so inserting or moving a name
     * shifts every later read; for example MemoryStats sits at index 12 and StorageStats at index
     * 20, and toLog reads both as the ids of the related rows.
     */
    private String[] allDeviceStatusFields = {
            "id",
            "BatteryLevel",
            "BatteryStatus",
            "CellIPAddress",
            "KnownProcesses",
            "ProcessorLoad",
            "UptimeStats",
            "WifiIPAddress",
            "WifiMAC",
            "CellSignalStrength",
            "ReachabilityStatus",
            "TimeStamp",
            "MemoryStats",
            "Rooted",
            "SSID",
            "location",
            "crash",
            "uptime",
            "osVersion",
            "appVersion",
            "StorageStats",
            "WifiSignalStrength"
    };

    /**
     * toLog reads Total, Free and Used at indexes 1, 2 and 3 of this order.
     */
    private String[] allMemoryStatsFields = {
            "id",
            "Total",
            "Free",
            "Used",

    };

    private String[] allStorageStatsFields = {
            "id",
            "Total",
            "Free"
    };

    /**
     * The id column here holds the owning DeviceStatus id, so several rows share one id, one row
     * per process name.
     */
    private String[] allKnownProcessesFields = {
            "id",
            "Process"

    };

    private static final String TAG = "LogDataAccess";

    public LogDataAccess(Context context) {
        super(context);
    }

    /**
     * Insert order follows the id dependencies: the DeviceStatus row needs the memory and storage
     * row ids, and the process rows and the Log row need the DeviceStatus id. The given Log must
     * carry a device status with memory, storage and a process array, since each helper
     * dereferences them.
     */
    public void save(Log log) {
        android.util.Log.i(TAG, "saving Log");

        long memoryStatsId, storageStatsId, deviceStatusId;

        memoryStatsId = saveMemoryStats(log);
        storageStatsId = saveStorageStats(log);

        deviceStatusId = saveDeviceStatus(log, memoryStatsId, storageStatsId);

        saveKnownProcesses(deviceStatusId, log);

        saveLog(log, deviceStatusId);
    }

    /**
     * The Log row carries only the link to its device status; no other field of the log object is
     * written.
     */
    private void saveLog(Log log, long deviceStatusId) {
        ContentValues logValues = new ContentValues();

        logValues.put("DeviceStatus", deviceStatusId);
        database.insert("Log", null, logValues);
    }

    /**
     * Copies the snapshot fields into one DeviceStatus row and returns the id the insert yields,
     * which save passes on to the process rows and the Log row.
     */
    private long saveDeviceStatus(Log log, long memoryStatsId, long storageStatsId) {
        ContentValues deviceStatusValues = new ContentValues();

        Log.DeviceStatus deviceStatus = log.getDeviceStatus();

        deviceStatusValues.put("BatteryLevel", deviceStatus.getBatteryLevel());
        deviceStatusValues.put("BatteryStatus", deviceStatus.getBatteryStatus());
        deviceStatusValues.put("CellIPAddress", deviceStatus.getCellIPAddress());
        deviceStatusValues.put("KnownProcesses", "1");
        deviceStatusValues.put("ProcessorLoad", deviceStatus.getProcessorLoad());
        deviceStatusValues.put("UptimeStats", deviceStatus.getDeviceUptime());
        deviceStatusValues.put("WifiIPAddress", deviceStatus.getWiFiIPAddress());
        deviceStatusValues.put("WifiMAC", deviceStatus.getWiFiMAC());
        deviceStatusValues.put("CellSignalStrength", deviceStatus.getCellSignalStrength());
        deviceStatusValues.put("WifiSignalStrength", deviceStatus.getWifiSignalStrength());
        deviceStatusValues.put("ReachabilityStatus", deviceStatus.getReachabilityStatus());
        deviceStatusValues.put("TimeStamp", deviceStatus.getTimeStamp());
        // The isJailBroken value goes under the Rooted column, which toLog reads back at index 13
        // as a string.
        deviceStatusValues.put("Rooted", deviceStatus.isJailBroken());
        deviceStatusValues.put("SSID", deviceStatus.getSSID());
        deviceStatusValues.put("location", deviceStatus.getLocation());
        deviceStatusValues.put("crash", deviceStatus.getCrash());
        deviceStatusValues.put("uptime", deviceStatus.getUptime());
        deviceStatusValues.put("osVersion", deviceStatus.getOSVersion());
        deviceStatusValues.put("appVersion", deviceStatus.getAppVersion());
        // These two columns link to the rows inserted just before by saveMemoryStats and
        // saveStorageStats.
        deviceStatusValues.put("MemoryStats", memoryStatsId);
        deviceStatusValues.put("StorageStats", storageStatsId);

        return database.insert("DeviceStatus", null, deviceStatusValues);
    }

    /**
     * Writes one row per process name, all with id set to the device status id; an empty array
     * writes no rows.
     */
    private void saveKnownProcesses(long deviceStatusId, Log log) {

        String[] knownProcesses = log.getDeviceStatus().getKnownProcesses();

        for (int i = 0; i < knownProcesses.length; i++) {
            ContentValues processValues = new ContentValues();

            processValues.put("id", deviceStatusId);
            processValues.put("Process", knownProcesses[i]);
            database.insert("KnownProcesses", null, processValues);
        }
    }

    /**
     * Returns the insert id so the DeviceStatus row can reference this memory row;
     * saveStorageStats does the same for storage.
     */
    private long saveMemoryStats(Log log) {
        ContentValues memoryStatsValues = new ContentValues();

        Log.DeviceStatus.MemoryStats memStats = log.getDeviceStatus().getMemory();

        memoryStatsValues.put("Total", memStats.getTotal());
        memoryStatsValues.put("Free", memStats.getFree());
        memoryStatsValues.put("Used", memStats.getUsed());

        return database.insert("MemoryStats", null, memoryStatsValues);
    }

    private long saveStorageStats(Log log) {
        ContentValues storageStatsValues = new ContentValues();

        Log.DeviceStatus.Storage storage = log.getDeviceStatus().getStorage();

        storageStatsValues.put("Total", storage.getTotal());
        storageStatsValues.put("Free", storage.getFree());

        return database.insert("StorageStats", null, storageStatsValues);
    }

    /**
     * An empty Log table gives an empty list. Each row triggers further queries in toLog, so cost
     * grows with the number of stored logs; the cursor is closed in finally even if building a log
     * throws.
     */
    public List<Log> findAll() {
        android.util.Log.i(TAG, "Retrieving all logs");

        List<Log> allLogs = new ArrayList<Log>();

        Cursor cursor = null;
        try {
            cursor = database.query("Log",
                    allLogFields, null, null, null, null, null);

            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    Log log = toLog(cursor);
                    allLogs.add(log);
                    cursor.moveToNext();
                }
            }
        } finally {
            if (cursor != null)  cursor.close();
        }

        return allLogs;
    }

    /**
     * Rebuilds one Log from its row, then loads its device status, process names, memory and
     * storage with separate queries by id. When the DeviceStatus row is missing, the log comes
     * back with only its id set; a missing process, memory or storage row just leaves that part
     * unset.
     */
    private Log toLog(Cursor cursor) {
        Log log = new Log();
        log.setId(cursor.getLong(0));

        long deviceStatusId = cursor.getLong(1);

        Cursor deviceStatusCursor = null;
        Cursor knownProcessesCursor = null;
        Cursor memoryStatsCursor = null;
        Cursor storageStatsCursor = null;


        try {
            // The id is a long, so concatenating it into the selection needs no quoting; for
            // example id 7 gives the clause id = 7.
            deviceStatusCursor = database.query(
                    "DeviceStatus",
                    allDeviceStatusFields,
                    "id = " + deviceStatusId,
                    null,
                    null,
                    null,
                    null
            );

            if (deviceStatusCursor.moveToFirst()) {
                Log.DeviceStatus deviceStatus = log.new DeviceStatus();

                deviceStatus.setId(deviceStatusId);
                deviceStatus.setBatteryLevel(deviceStatusCursor.getDouble(1));
                deviceStatus.setBatteryStatus(deviceStatusCursor.getString(2));
                deviceStatus.setCellIPAddress(deviceStatusCursor.getString(3));
                // Index 4, the KnownProcesses column, is not read; process names come from their
                // own table further down.
                deviceStatus.setProcessorLoad(deviceStatusCursor.getFloat(5));
                deviceStatus.setDeviceUptime(deviceStatusCursor.getFloat(6));
                deviceStatus.setWiFiIPAddress(deviceStatusCursor.getString(7));
                deviceStatus.setWiFiMAC(deviceStatusCursor.getString(8));
                deviceStatus.setCellSignalStrength(deviceStatusCursor.getFloat(9));
                deviceStatus.setReachabilityStatus(deviceStatusCursor.getString(10));
                deviceStatus.setTimeStamp(deviceStatusCursor.getString(11));
                deviceStatus.setJailBroken(deviceStatusCursor.getString(13));
                deviceStatus.setSSID(deviceStatusCursor.getString(14));
                deviceStatus.setLocation(deviceStatusCursor.getString(15));
                deviceStatus.setCrash(deviceStatusCursor.getString(16));
                deviceStatus.setUptime(deviceStatusCursor.getLong(17));
                deviceStatus.setOSVersion(deviceStatusCursor.getString(18));
                deviceStatus.setAppVersion(deviceStatusCursor.getString(19));
                deviceStatus.setWifiSignalStrength(deviceStatusCursor.getFloat(21));

                // These ids, stored by saveDeviceStatus, select the matching MemoryStats and
                // StorageStats rows.
                long memoryStatsId = deviceStatusCursor.getLong(12);
                long storageStatsId = deviceStatusCursor.getLong(20);

                log.setDeviceStatus(deviceStatus);

                knownProcessesCursor = database.query("KnownProcesses", allKnownProcessesFields, "id = " + deviceStatusId, null, null, null, null);

                if (knownProcessesCursor.moveToFirst()) {
                    // The array is sized to the row count and filled by stepping the cursor once
                    // per slot, reading the Process column at index 1; three matching rows give
                    // three names in query order.
                    String[] knownProcesses = new String[knownProcessesCursor.getCount()];

                    for (int i = 0; i < knownProcesses.length; i++) {
                        knownProcesses[i] = knownProcessesCursor.getString(1);
                        knownProcessesCursor.moveToNext();
                    }
                    deviceStatus.setKnownProcesses(knownProcesses);
                }

                memoryStatsCursor = database.query(
                        "MemoryStats",
                        allMemoryStatsFields,
                        "id = " + memoryStatsId,
                        null,
                        null,
                        null,
                        null
                );

                if (memoryStatsCursor.moveToFirst()) {

                    Log.DeviceStatus.MemoryStats memoryStats = deviceStatus.new MemoryStats();

                    memoryStats.setId(memoryStatsId);
                    memoryStats.setTotal(memoryStatsCursor.getLong(1));
                    memoryStats.setFree(memoryStatsCursor.getLong(2));
                    memoryStats.setUsed(memoryStatsCursor.getLong(3));

                    deviceStatus.setMemory(memoryStats);
                }

                storageStatsCursor = database.query(
                        "StorageStats",
                        allStorageStatsFields,
                        "id = " + storageStatsId,
                        null,
                        null,
                        null,
                        null
                );

                if (storageStatsCursor.moveToFirst()) {

                    Log.DeviceStatus.Storage storageStats = deviceStatus.new Storage();

                    storageStats.setId(storageStatsId);
                    storageStats.setTotal(storageStatsCursor.getLong(1));
                    storageStats.setFree(storageStatsCursor.getLong(2));

                    deviceStatus.setStorage(storageStats);
                }
            }
        } finally {

            // All four cursors are closed here; any still null were never opened, because an
            // earlier query threw or the device status row was missing.
            if (deviceStatusCursor != null)
                deviceStatusCursor.close();

            if (knownProcessesCursor != null)
                knownProcessesCursor.close();

            if (memoryStatsCursor != null)
                memoryStatsCursor.close();

            if (storageStatsCursor != null)
                storageStatsCursor.close();
        }

        return log;
    }

    /**
     * Empties all five tables that save writes to, so stored logs and their related rows are
     * cleared together.
     */
    public void deleteAll() {
        database.delete("Log", null, null);
        database.delete("DeviceStatus", null, null);
        database.delete("MemoryStats", null, null);
        database.delete("StorageStats", null, null);
        database.delete("KnownProcesses", null, null);
    }

}
