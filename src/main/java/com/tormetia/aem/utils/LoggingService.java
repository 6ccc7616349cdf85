/*
 * Dispatches alarm and command intents by their "intent_origin" extra: each intent becomes a task
 * on the shared background queue, which takes a static lock and a partial wake lock before calling
 * the matching handler. The handlers work with shared stores. log() adds a Log record to
 * LogDataAccess, and storeLogAndDelete uploads those records and then clears them. heartBeat and
 * log() both keep their last-run times in Schedule. The service also registers as a notification
 * listener, so a "sync_logs" update starts an upload outside the intent path.
 */
package com.tormetia.aem.utils;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;

import com.google.gson.Gson;
import com.tormetia.aem.data.model.Command;
import com.tormetia.aem.data.model.LogDataAccess;
import com.tormetia.aem.data.model.Schedule;
import com.tormetia.aem.data.model.ServiceResponse;
import com.tormetia.aem.http.AEMHttpService;
import com.tormetia.appregistration.AppRegistration;
import com.tormetia.appregistration.listener.NotificationListener;
import com.tormetia.appregistration.threading.BackgroundThreadQueue;
import com.tormetia.appregistration.util.Preferences;
import com.tormetia.asm.MokiASM;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public class LoggingService extends IntentService implements NotificationListener {
	/**
	 * onHandleIntent reads these values from the "intent_origin" extra. Any other value, including
	 * 0 when the extra is absent, goes to the default branch and does nothing.
	 */
	public static final int LOG_ALARM_RECEIVER = 1;
	public static final int STORE_LOGS_ALARM_RECEIVER = 2;
	public static final int HEART_BEAT_ALARM_RECEIVER = 4;
	public static final int COMMAND_RECEIVER = 5;
	public static final int COMPLIANCE_ALARM_RECEIVER = 6;

	private static final String TAG = "LoggingService";

	public static final String IDLE = "idle";
	public static final String START_UP = "startup";
	public static final String SHUT_DOWN = "shutdown";
	public static final String CRASH = "crash";
	public static final String ENROLLMENT = "enrollment";
	/**
	 * receivedNotification compares the value under this key with NOTIFICATION_SYNC_LOGS.
	 */
	public static final String NOTIFICATION_UPDATE = "update";
	public static final String NOTIFICATION_SYNC_LOGS = "sync_logs";

	private Context context;
	/**
	 * The lock is static, so handlers from every instance of this service run their switch one at
	 * a time.
	 */
	private static Object lock = new Object();

	LocationInfo locationInfo;

	public LoggingService(){
		super("Logging Service");
	}

	public LoggingService(String name) {
		super(name);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Log.d(TAG, "On Create");
		// This is set before the listener is registered because receivedNotification passes this
		// context to storeLog.
		this.context = this.getApplicationContext();
		this.locationInfo = LocationInfo.getInstance(context);
		// shouldRemoveListener returns false, so this listener stays registered for later
		// notifications.
		AppRegistration.sharedInstance("", context).addNotificationListener(this);
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		// Handing the work to the queue lets this method return at once. The wake lock is
		// therefore taken when the task starts, not when the intent arrives.
		BackgroundThreadQueue.sharedInstance().enqueue(new Runnable() {
		    @Override
		    public void run() {
		        synchronized (lock){
		            int origin = intent.getIntExtra("intent_origin", 0);
		            PowerManager pm = (PowerManager) LoggingService.this.context.getSystemService(Context.POWER_SERVICE);
		            // A partial wake lock keeps the CPU running while the handler works with the
		            // screen off. It is released after the switch, also when the handler throws.
		            PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "com.tormetia.aem.util.LoggingService");
		            wl.acquire();
		            try {
		            switch (origin){
		                case LOG_ALARM_RECEIVER:
		                    log();
		                    break;
		                case STORE_LOGS_ALARM_RECEIVER:
		                	storeLog(LoggingService.this.context);
		                    break;
		                case HEART_BEAT_ALARM_RECEIVER:
		                	heartBeat(IDLE, LoggingService.this.context);
		                    break;
		                case COMMAND_RECEIVER:
		                	command(LoggingService.this.context, intent);
		                    break;
		                case COMPLIANCE_ALARM_RECEIVER:
							compliance(LoggingService.this.context, intent);
							break;
		                default:
		                    break;
		            }
		            } finally {
		                    wl.release();
		            }
		        }
		    }
		});
	}
	
	public static void compliance(Context context, Intent intent){
		AEMHttpService.postComplianceReports(context);
	}
	
	public static void command(Context context, Intent intent){
		// The receiver log is built before the extras are checked and is passed to handleCommand.
		// It goes unused when there are no extras.
		com.tormetia.aem.data.model.Log receiverLog = new com.tormetia.aem.data.model.Log(context);
		Bundle extras = intent.getExtras();
		if (extras != null) {
			String commandString = extras.getString("command");
			Log.i("AEMCommandReceiver", "commandstring is " + commandString);
			Gson gson = new Gson();
			Command command = gson.fromJson(commandString, Command.class);
			String[] tenantHandleAndDeviceId = Preferences.getTenantHandleAndDeviceId(context);
			String tenantHandle = tenantHandleAndDeviceId[0];
			String deviceId = tenantHandleAndDeviceId[1];

			// A command is handled only when both the tenant handle and the device id are
			// non-empty; otherwise it is dropped without a log line.
			if (tenantHandle != null && tenantHandle.length() > 0 && deviceId != null && deviceId.length() > 0) {
				try {
					Log.i("AEMCommandReceiver", "handling aem command");
					AEMHttpService.handleCommand(command, tenantHandle, deviceId,context, receiverLog);
				} catch (Exception e) {
					Log.e("AEMCommandReceiver", e.getMessage(), e);
				}
			}      
		} else {
			Log.i("AEMCommandReceiver", "intent has null extras");
		}
	}
	
	// The configured interval is in minutes; the result is in milliseconds.
	protected static long getHeartbeatInterval(Context context){
		MokiASM asm = MokiASM.sharedInstance("", context);
		JSONObject settings = asm.getSettings();
		settings = settings.optJSONObject("Values");
		// A missing or non-numeric key yields 0 through optLong.
		long time = settings.optLong("aemHeartbeatInterval");
		Log.i(TAG, "<HEARTBEAT> interval is " + time);
		
		// 0 becomes the 60-minute default, values under 15 are raised to 15, and -1 is kept. For
		// example, 5 becomes 15 and then 900000 ms, while -1 becomes -60000 ms, which puts the
		// next heartbeat before the last one, so every call runs.
		if(time == 0)
			time = 60l;
		else if (time == -1)
			;
		else if (time < 15)
			time = 15;
		time*=(1000l * 60l);
		return time;
	}

	public static void heartBeat(String status, Context context){
		Log.i(TAG, "<HEARTBEAT> trying with status " + status + "at time " + (new Date()).toString());
		try {
			Schedule schedule = Schedule.getInstance(context);

			// The next heartbeat is due one interval after the last stored run. With a 60-minute
			// interval and a last run at T, calls before T plus 3600000 ms only log "too soon".
			long time = schedule.getLastHeartBeatTime() + getHeartbeatInterval(context) ;
			Log.i(TAG, "<HEARTBEAT> scheduled for " + (new Date(time)).toString() );

			long currentTime = System.currentTimeMillis();

			if(time <= currentTime) {
				Log.i(TAG, "<HEARTBEAT> running with status " + status);
				// The time is stored before the network call, so a heartbeat that fails, or is
				// skipped for missing ids, still counts as a run and the next one waits a full
				// interval.
				schedule.setLastHeartBeatTime(System.currentTimeMillis());
				schedule.save();

				String[] tenantHandleAndDeviceId = Preferences.getTenantHandleAndDeviceId(context);
				String tenantHandle = tenantHandleAndDeviceId[0];
				String deviceId = tenantHandleAndDeviceId[1];
				if (tenantHandle != null && tenantHandle.length() > 0
						&& deviceId != null && deviceId.length() > 0) {
					AEMHttpService.runHeartBeatWithStatus(status, tenantHandle, deviceId,
							context, new com.tormetia.aem.data.model.Log(context));
				}
			} else {
				Log.i(TAG, "<HEARTBEAT> too soon with status " + status);
			}
		} catch (Exception e) {
			Log.e(TAG, e.getLocalizedMessage(), e);
		}
	}

	/**
	 * Adds one Log record, built from the context at this moment, to the local store and records
	 * the time; storeLogAndDelete later uploads and clears these records.
	 */
	private void log(){
		Log.i(TAG, "storing log to data provider.");
		try {
			Schedule schedule = Schedule.getInstance(context);
			schedule.setLastLogTime(System.currentTimeMillis());
			schedule.save();

			LogDataAccess logProvider = new LogDataAccess(context);
			logProvider.open();
			com.tormetia.aem.data.model.Log log = new com.tormetia.aem.data.model.Log(context);
			logProvider.save(log);
			logProvider.close();

		}catch (Exception e) {
			Log.e(TAG, e.getLocalizedMessage(), e);
		}
	}

	public static void storeLog(final Context context) {
		storeLogAndDelete(context, true);
	}

	/**
	 * With delete set to false the records are kept after a successful upload; storeLog always
	 * passes true.
	 */
	public static void storeLogAndDelete(final Context context, boolean delete) {
		Log.i(TAG, "uploading logs to server");
		try {
			String [] tenantHandleAndDeviceId = Preferences.getTenantHandleAndDeviceId(context);
			String tenantHandle = tenantHandleAndDeviceId[0];
			String deviceId = tenantHandleAndDeviceId[1];

			// Without both ids no upload URL can be requested, so the method returns before
			// opening the store.
			if (deviceId.length() == 0 || tenantHandle.length() == 0) {
				Log.e(TAG, "FUBAR MISSING TENANTHANDLE OR DEVICE ID, tenanthandle " + tenantHandle + ", saving deviceId " + deviceId);
				return;
			}

			SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
			// The name is the current date plus ".txt", so every upload on the same day uses the
			// same file name.
			String fileName = simpleDateFormat.format(new Date()) + ".txt";
			Log.i(TAG, "device id " + deviceId + ", tenantId " + tenantHandle);
			ServiceResponse gcsUrlsResponse = AEMHttpService.requestGoogleCloudStorageUrls(
				tenantHandle,
				deviceId,
				new String[]{ fileName },
				"/apps/requestLogUploadURLS",
				context);

			// Only one file name was requested, so only the first upload entry is used.
			ServiceResponse.UploadData uploadData = gcsUrlsResponse.getUploadData().get(0);
			LogDataAccess logProvider = new LogDataAccess(context);
			logProvider.open();
			List<com.tormetia.aem.data.model.Log> logs = logProvider.findAll();
			boolean result = AEMHttpService.uploadLogToGoogleCloudStorage(logs, uploadData.getUrl(), uploadData.getAuth());
			String status = "FAILED";
			if (result) {
				status = "COMPLETED";
				// Records are deleted only after a successful upload and only when asked; on
				// failure they stay for the next attempt.
				if(delete){
					logProvider.deleteAll();
				}
			}

			logProvider.close();

			// The server is told the outcome, FAILED or COMPLETED, in both cases and under the
			// same file name.
			AEMHttpService.reportUploadStatusFor(tenantHandle, deviceId, status, fileName, "/apps/reportAppLogsStatus", context);
		} catch (Exception e) {
			Log.e(TAG, e.getLocalizedMessage(), e);
		}
	}

	@Override
	public boolean shouldRemoveListener() {
		return false;
	}

	@Override
	public void receivedNotification(JSONObject jsonObject) {
		// Calls storeLog directly on the caller's thread, outside the lock and wake lock that
		// onHandleIntent uses.
		if(jsonObject.optString(NOTIFICATION_UPDATE).equals(NOTIFICATION_SYNC_LOGS)){
			storeLog(context);
		}
	}
}
