/*
 * Defines the local SQLite schema for logging.db through SQLiteOpenHelper: the table and column
 * name constants used by the data-access classes, the create statements, and the open and upgrade
 * hooks. onCreate runs when the database file has no tables yet. onUpgrade runs when the stored
 * version is older than DATABASE_VERSION, drops every table and rebuilds the schema, so all stored
 * rows are lost on a version bump. A Log row points at a DeviceStatus row, which in turn points at
 * a MemoryStats row and a StorageStats row by id.
 */
package com.tormetia.aem.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class SQLHelper extends SQLiteOpenHelper
{
	public static final String DATABASE_NAME = "logging.db";
	/**
	 * Raising this number makes existing installs run onUpgrade, which wipes every table.
	 */
	public static final int DATABASE_VERSION = 23;
	/**
	 * Each table uses this same name for its id column.
	 */
	public static final String COLUMN_ID = "id";

//------------------------------START--------------------------------------------------------------

	// Database table - To know data points are aggregated into a log
	public static final String TABLE_LOG = "Log";
	/**
	 * Holds the id of the DeviceStatus row that the log entry refers to.
	 */
	public static final String COLUMN_DEVICE_STATUS_FK = "DeviceStatus";


	// Database table - To store data points being aggregated
	public static final String TABLE_DEVICE_STATUS = "DeviceStatus";
	/**
	 * Stored as real, so fractional levels are kept.
	 */
	public static final String COLUMN_BATTERY_LEVEL = "BatteryLevel";
	public static final String COLUMN_BATTERY_STATUS = "BatteryStatus";
	public static final String COLUMN_CELL_IP_ADDRESS = "CellIPAddress";
	public static final String COLUMN_KNOWN_PROCESSES = "KnownProcesses";
	public static final String COLUMN_PROCESSOR_LOAD = "ProcessorLoad";
	public static final String COLUMN_UPTIME_STATS = "UptimeStats";
	public static final String COLUMN_WIFI_IP_ADDRESS = "WifiIPAddress";
	public static final String COLUMN_WIFI_MAC = "WifiMAC";
	public static final String COLUMN_CELL_SIGNAL_STRENGTH = "CellSignalStrength";
	public static final String COLUMN_WIFI_SIGNAL_STRENGTH = "WifiSignalStrength";
	public static final String COLUMN_REACHABILITY = "ReachabilityStatus";
	/**
	 * Stored as text, not as a number, in the DeviceStatus table.
	 */
	public static final String COLUMN_TIMESTAMP = "TimeStamp";
	public static final String COLUMN_ROOTED = "Rooted";
	public static final String COLUMN_SSID = "SSID";
    /**
     * Holds the id of a MemoryStats row.
     */
    public static final String COLUMN_MEMORY_STATUS_FK = "MemoryStats";
    /**
     * Same string as COLUMN_KNOWN_PROCESSES, so both constants name the same text column of
     * DeviceStatus.
     */
    public static final String COLUMN_KNOWN_PROCESSES_FK = "KnownProcesses";
    /**
     * Holds the id of a StorageStats row.
     */
    public static final String COLUMN_STORAGE_STATS_FK = "StorageStats";
	public static final String COLUMN_LOCATION = "location";
	public static final String COLUMN_CRASH = "crash";
	public static final String COLUMN_UPTIME = "uptime";
	public static final String COLUMN_OS_VERSION = "osVersion";
	public static final String COLUMN_APP_VERSION = "appVersion";


	// Database table - Known processes
    public static final String TABLE_KNOWN_PROCESSES = "KnownProcesses";
	/**
	 * In KnownProcesses the id column is a plain integer with no primary key, so several rows can
	 * share one id, one row per process name.
	 */
	public static final String COLUMN_PROCESS = "Process";


	// Database table - Memory stats (Total, Free, Used)
    public static final String TABLE_MEMORY_STATS = "MemoryStats";
	public static final String COLUMN_TOTAL = "Total";
	public static final String COLUMN_FREE = "Free";
	public static final String COLUMN_USED = "Used";

	// Database table - Storage stats (Free, Total)
	public static final String TABLE_STORAGE_STATS = "StorageStats";
	/**
	 * StorageStats reuses the names Total and Free from MemoryStats; the table name is what tells
	 * them apart.
	 */
	public static final String COLUMN_STORAGE_TOTAL = "Total";
	public static final String COLUMN_STORAGE_FREE = "Free";

	// Database table - Schedule for aggregations and push in background
	public static final String TABLE_SCHEDULE = "Schedule";
	/**
	 * The four schedule times are stored as text columns.
	 */
	public static final String COLUMN_LAST_LOG_TIME = "LastLogTime";
	public static final String COLUMN_LAST_STATS_PUSH_TIME = "LastStatsPushTime";
	public static final String COLUMN_LAST_LOGS_PUSH_TIME = "LastLogsPushTime";
	public static final String COLUMN_LAST_HEART_BEAT_TIME = "LastHeartBeatTime";


	// Database table - Heartbeat
	public static final String TABLE_HEARTBEAT = "Heartbeat";
	public static final String COLUMN_VALUE = "Value";

//------------------------------END--------------------------------------------------------------


	// SQL statement of the heartbeat table creation
	private static final String CREATE_HEARTBEAT_TABLE = "create table " + TABLE_HEARTBEAT + "("
			+ COLUMN_ID + " integer primary key autoincrement, "
			+ COLUMN_VALUE + " text);";


	// SQL statement of the log table creation
	private static final String CREATE_LOG_TABLE = "create table " + TABLE_LOG + "("
            + COLUMN_ID + " integer primary key autoincrement, "
            + COLUMN_DEVICE_STATUS_FK + " integer, " +
            "FOREIGN KEY (" + COLUMN_DEVICE_STATUS_FK + ") REFERENCES " + TABLE_DEVICE_STATUS + " (" + COLUMN_ID + ")" +
            ");";

	// SQL statement of the device_status table creation
	private static final String CREATE_DEVICE_STATUS_TABLE = "create table "
			+ TABLE_DEVICE_STATUS + "("
			+ COLUMN_ID + " integer primary key autoincrement, "
			+ COLUMN_BATTERY_LEVEL + " real,"
			+ COLUMN_BATTERY_STATUS + " text,"
			+ COLUMN_CELL_IP_ADDRESS + " text,"
            + COLUMN_KNOWN_PROCESSES + " text,"
			+ COLUMN_PROCESSOR_LOAD + " real,"
			+ COLUMN_UPTIME_STATS + " real,"
			+ COLUMN_WIFI_IP_ADDRESS + " text,"
			+ COLUMN_WIFI_MAC + " text,"
			+ COLUMN_CELL_SIGNAL_STRENGTH + " real,"
			+ COLUMN_MEMORY_STATUS_FK + " integer,"
			+ COLUMN_REACHABILITY + " text,"
			+ COLUMN_TIMESTAMP + " text,"
			+ COLUMN_ROOTED + " text,"
			+ COLUMN_SSID + " text,"

			+ COLUMN_LOCATION + " text,"
			+ COLUMN_CRASH + " text,"
			+ COLUMN_UPTIME + " integer,"
			+ COLUMN_OS_VERSION + " text,"
			+ COLUMN_APP_VERSION + " text,"

			+ COLUMN_WIFI_SIGNAL_STRENGTH + " real,"
            + COLUMN_STORAGE_STATS_FK + " integer, "
            + "FOREIGN KEY (" + COLUMN_MEMORY_STATUS_FK + ") REFERENCES " + TABLE_MEMORY_STATS + " (" + COLUMN_ID + "), "
            + "FOREIGN KEY (" + COLUMN_STORAGE_STATS_FK + ") REFERENCES " + TABLE_STORAGE_STATS + " (" + COLUMN_ID + ")"
			+ ");";

	// SQL statement of the known_processes table creation
    private static final String CREATE_KNOWN_PROCESSES_TABLE = "create table " + TABLE_KNOWN_PROCESSES + " ("
            + COLUMN_ID + " integer,"
            + COLUMN_PROCESS + " text);";

	// SQL statement of the memory_stats table creation
	private static final String CREATE_MEMORY_STATS_TABLE = "create table " + TABLE_MEMORY_STATS + " ("
			+ COLUMN_ID + " integer primary key autoincrement,"
			+ COLUMN_TOTAL + " integer, "
			+ COLUMN_FREE + " integer, "
			+ COLUMN_USED + " integer);";

	// SQL statement of the storage_stats table creation
	private static final String CREATE_STORAGE_STATS_TABLE = "create table " + TABLE_STORAGE_STATS + " ("
			+ COLUMN_ID + " integer primary key autoincrement,"
			+ COLUMN_STORAGE_FREE + " integer, "
			+ COLUMN_STORAGE_TOTAL + " integer); ";

	// Schedule table creation - TABLE_SCHEDULE
	private static final String CREATE_SCHEDULE_TABLE = "create table " + TABLE_SCHEDULE + " ("
			+ COLUMN_ID + " integer primary key autoincrement,"
			+ COLUMN_LAST_LOG_TIME + " text, "
			+ COLUMN_LAST_LOGS_PUSH_TIME + " text, "
			+ COLUMN_LAST_STATS_PUSH_TIME + " text, "
			+ COLUMN_LAST_HEART_BEAT_TIME + " text);";


    public SQLHelper(Context context)
    {
        // A null cursor factory makes SQLite return its default cursors.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

	@Override
	public void onCreate(SQLiteDatabase database)
	{
        database.execSQL(CREATE_HEARTBEAT_TABLE);
        // Log is created before the DeviceStatus table it references; SQLite accepts a foreign key
        // that names a table created later.
        database.execSQL(CREATE_LOG_TABLE);
        database.execSQL(CREATE_DEVICE_STATUS_TABLE);
		database.execSQL(CREATE_MEMORY_STATS_TABLE);
		database.execSQL(CREATE_STORAGE_STATS_TABLE);
        database.execSQL(CREATE_KNOWN_PROCESSES_TABLE);
		database.execSQL(CREATE_SCHEDULE_TABLE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion)
	{
        // IF EXISTS in DROP_TABLE lets the upgrade run even when an older schema lacks one of
        // these tables.
        database.execSQL(DROP_TABLE + TABLE_HEARTBEAT);
        database.execSQL(DROP_TABLE + TABLE_MEMORY_STATS);
		database.execSQL(DROP_TABLE + TABLE_STORAGE_STATS);
        database.execSQL(DROP_TABLE + TABLE_DEVICE_STATUS);
        database.execSQL(DROP_TABLE + TABLE_KNOWN_PROCESSES);
        database.execSQL(DROP_TABLE + TABLE_LOG);
		database.execSQL(DROP_TABLE + TABLE_SCHEDULE);
		// Rebuilds every table from the current statements after all the drops.
		onCreate(database);
	}

	/**
	 * The trailing space matters because the table name is appended straight after it.
	 */
	private static final String DROP_TABLE = "DROP TABLE IF EXISTS ";
}
