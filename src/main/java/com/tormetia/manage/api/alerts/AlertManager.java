package com.tormetia.manage.api.alerts;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.util.Log;

import com.tormetia.appregistration.threading.BackgroundThreadQueue;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Allows sending Alarm Notifications to Moki Manage web service, or clearing
 * alarm notifications. It throttles the sending of alarms to only once every 15
 * minutes (aka 900000 milliseconds).
 *
 */
public class AlertManager extends BroadcastReceiver {
	/** Used in logging messages. */
	private static final String TAG = "AlertManager";
	/** Action of the broadcast that the send alarm delivers to the shared instance. */
	private static final String SEND_ACTION = "com.tormetia.manage.api.alerts.SEND_ALERTS";
	/** Key used for the alerts operation. */
	private static final String KEY_ALERTS = "alerts";
	/** Action value used to clear alerts. */
	private static final String CLEAR = "clear";
	/** Used in the alerts JSON payload, indicates the action to perform on the set of alerts. */
	private static final String KEY_ACTION = "action";
	/** Indicates no send time is scheduled yet, start the send immediately. */
	private final long NO_SCHEDULED_SEND_TIME = -1;
	/** Key to store the last time the alarm was dispatched. */
	private final String LAST_ALARM_TIME = "lastalarmtime";
	/** Identifies an alert. */
	private final String ALERT = "alertid";
	/** Message associated with the alert. */
	private final String MESSAGE = "message";
	/** Preference key representing the queued alerts elements. */
	private final String QUEUED_ALERT_IDS = "queuedids";
	/** Preference key representing the cleared alerts elements. */
	private final String CLEARED_ALERT_IDS = "clearedids";
	/** Name used for the preferences containing the details of this class. */
	private final String PREFERENCES_NAME = "mokimanagealarmmanagerpeferences";
	/** Number of milliseconds representing 15 minutes. **/
	private static final long FIFTEEN_MINS_MILLIS = 900000;
	/** Static instance of the alert manager. */
	private static volatile AlertManager instance;
	/** Lock guarding instance creation and alert operations. */
	private static final Object instanceLock = new Object();
	/** Context of the application used in the Alarm Manager. */
	private Context context;
	/** Preferences associated with the alarms manager. */
	private SharedPreferences prefs;
	/** Next scheduled send time, or NO_SCHEDULED_SEND_TIME if none is scheduled. */
	private long nextAlertSendTime = NO_SCHEDULED_SEND_TIME;
	/** Tenant handle associated with the alerts & clears. */
	private String tenantHandle;
	/** Device ID to send up with the alerts & clears. */
	private String deviceId;

	/**
	 * Creates an instance of the Alert Manager if it doesn't already exist.
	 *
	 * @param context
	 *            - context of the application
	 * @param tenantHandle
	 *            - tenant handle used for the alerts
	 * @param deviceId
	 *            - device ID used for the alert senders
	 * @return an AlertManager that can be used to send alarms and/or clears
	 */
	public static AlertManager instance(final Context context, final String tenantHandle, final String deviceId) {
		// if no instance
		if (instance == null) {
			// The outer check skips the lock once the instance exists; the inner check is repeated
			// because another thread may create the instance between the first check and taking
			// the lock.
			synchronized (instanceLock) {
				// create instance of the alert manager
				if (instance == null) {
					// Only the first caller's context, tenant handle and device ID are kept. Later
					// calls get this same instance, and the arguments they pass are not used.
					instance = new AlertManager(context, tenantHandle, deviceId);
				}
			}
		}
		return instance;
	}

	/**
	 * Accepts an array of alert names to raise as alerts to the Moki Manage web
	 * service. If it is time to allow a new send operation, it will create
	 * alert notification payloads to send as alerts to the Moki Manage web
	 * service. If it's not time to send, it will queue up the alert names to
	 * send later. Alerts are throttled to only be sent out once every 15
	 * minutes.
	 * 
	 * @param alertIds
	 *            array of alert names used for sending alerts up to the MMWS
	 */
	public void sendAlerts(String... alertIds) {
		// The queued set in preferences is read, changed and written back as a unit. Holding the
		// lock keeps this from interleaving with the other public calls and the background send
		// task, which use the same lock.
		synchronized (instanceLock) {
			// queue up the alerts
			queueAlerts(buildAlerts(alertIds));
			// kick off send operations
			sendAlerts(context);
		}
	}

	/**
	 * Clears an array of alert names as alerts from the Moki Manage web
	 * service. It removes the alerts from the queue so they will not be sent
	 * later, and queues up clear payloads to send to the Moki Manage web
	 * service along with the next send operation. Sends are throttled to only
	 * happen once every 15 minutes.
	 * 
	 * @param alertIds
	 *            array of alert names used for clearing alerts from the MMWS
	 */
	public void clearAlerts(String... alertIds) {
		// The clear is recorded before the send task is enqueued. When that task reads the queued
		// set, the cleared ids are already gone from it, so they are not posted as alerts.
		synchronized (instanceLock) {
			// remove the queue alerts, and queue up clears
			dequeueAlerts(buildAlerts(alertIds));
			// kick off send operations (which also does clear operations)
			sendAlerts(context);
		}
	}

	/**
	 * Sends a single alert using the supplied alertid. If it is time to allow a
	 * new send operation, it will create an alert notification payloads to send
	 * as an alert to the Moki Manage web service. If it's not time to send, it
	 * will queue up the alert names to send later. Alerts are throttled to only
	 * be sent out once every 15 minutes.
	 * 
	 * @param alertId
	 *            - name of the alert
	 * @param optionalMessage
	 *            - message associated with the alert
	 */
	public void sendAlert(String alertId, String optionalMessage) {
		// This is the only entry point that attaches a message; alerts queued through
		// sendAlerts(String...) carry no message.
		synchronized (instanceLock) {
			// queue up the alert
			queueAlerts(buildAlert(alertId, optionalMessage));
			// kick off send operations
			sendAlerts(context);
		}
	}

	/** Creates an instance of this class using the supplied context. */
	private AlertManager(Context context, String tenantHandle, String deviceId) {
		// create or access the shared preferences
		this.prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		this.context = context;
		this.tenantHandle = tenantHandle;
		this.deviceId = deviceId;
		// the send alarm of scheduleNextSendTime reaches this shared instance through this registration
		context.getApplicationContext().registerReceiver(this, new IntentFilter(SEND_ACTION));
	}

	/**
	 * Obtains the last time the apps has sent an alarm to MMWS.
	 * 
	 * @return time stored in preferences with alarm
	 */
	private long lastAlarmTime() {
		// The default of 0 makes the first check after install see a gap far larger than 15
		// minutes, so the first send goes out at once.
		return this.prefs.getLong(LAST_ALARM_TIME, 0);
	}

	/** Sets the current time as the last alarm send operation. */
	private void setLastAlarmTime() {
		// apply() updates the in-memory preferences at once and writes to disk later. Reads
		// through the same preferences see the new time immediately.
		this.prefs.edit().putLong(LAST_ALARM_TIME, System.currentTimeMillis()).apply();
	}

	/**
	 * Checks if enough time has passed since the last alarm.
	 * 
	 * @return true if enough time has passed since the last alarm
	 */
	private boolean canSendAlert() {
		boolean allow = false;
		long current = System.currentTimeMillis();
		long last = lastAlarmTime();
		// Example: last send at 1,000,000 ms and now 1,900,000 ms gives a difference of 900,000.
		// That is not greater than the limit, so the send is held; one millisecond later it is
		// allowed. If the clock is set back, the difference is negative and sending waits.
		long difference = (current - last);
		if (difference > FIFTEEN_MINS_MILLIS) {
			allow = true;
		}
		return allow;
	}

	/**
	 * Removes zero or more alerts from the queued up list of alerts to send in
	 * the near future.
	 * 
	 * @param alerts
	 *            zero or more alerts to remove from the queued list of alerts
	 * @return updated list of alerts, after the removal process takes place
	 */
	private Set<String> dequeueAlerts(JSONObject... alerts) {
		// get a copy of the set of queued alerts
		Set<String> queued = new HashSet<String>(this.prefs.getStringSet(QUEUED_ALERT_IDS, new HashSet<String>()));
		// get a copy of the set of already cleared alerts
		Set<String> cleared = new HashSet<String>(this.prefs.getStringSet(CLEARED_ALERT_IDS, new HashSet<String>()));
		// A parse failure stops the loop partway through. The entries handled before it are still
		// saved below.
		try {
			// go through submitted list of alerts
			for (int i = 0; i < alerts.length; i++) {
				// remove them from the queued list of alerts
				queued = removeQueuedAlerts(queued, i, alerts);
				// add them to the cleared alerts
				cleared = addClearAlert(cleared, i, alerts);
			}
		} catch (Exception ex) {
			Log.e(TAG, ex.getMessage(), ex);
		}
		// store queued and cleared alerts
		this.prefs.edit().putStringSet(QUEUED_ALERT_IDS, queued).putStringSet(CLEARED_ALERT_IDS, cleared).apply();
		return queued;
	}

	/**
	 * Adds the alert at the given index to the cleared alerts, unless an alert
	 * with the same id is already there.
	 *
	 * @param cleared
	 *            - set of cleared alerts
	 * @param i
	 *            - index of the alert to add
	 * @param alerts
	 *            - alerts being cleared
	 * @return the updated set of cleared alerts
	 * @throws JSONException
	 *             if a stored alert cannot be parsed
	 */
	protected Set<String> addClearAlert(Set<String> cleared, int i, JSONObject... alerts) throws JSONException {
		// Entries are matched by alert id only. An already-cleared id is not added again, even
		// with a different message; the first stored entry for an id is kept.
		boolean add = true;
		for (String entry : cleared) {
			JSONObject clearedAlert = new JSONObject(entry);
			if (alerts[i].optString(ALERT).equals(clearedAlert.optString(ALERT))) {
				add = false;
				break;
			}
		}
		if (add) {
			cleared.add(alerts[i].toString());
		}
		return cleared;
	}

	/**
	 * Removes the queued alert having the same id as the alert at the given
	 * index.
	 *
	 * @param queued
	 *            - set of queued alerts
	 * @param i
	 *            - index of the alert to remove
	 * @param alerts
	 *            - alerts being removed
	 * @return the updated set of queued alerts
	 * @throws JSONException
	 *             if a stored alert cannot be parsed
	 */
	protected Set<String> removeQueuedAlerts(Set<String> queued, int i, JSONObject... alerts) throws JSONException {
		// Only the first entry with a matching id is removed. queueAlerts keeps ids unique, so one
		// match is enough.
		String remove = null;
		for (String entry : queued) {
			JSONObject queuedAlert = new JSONObject(entry);
			if (alerts[i].optString(ALERT).equals(queuedAlert.optString(ALERT))) {
				remove = entry;
				break;
			}
		}
		if (remove != null) {
			// The removal happens after the loop. Removing from the set while iterating over it
			// would throw ConcurrentModificationException.
			queued.remove(remove);
		}
		return queued;
	}

	/**
	 * Adds zero or more alerts to the queued up list of alerts to send as soon
	 * as possible.
	 * 
	 * @param alerts
	 *            - zero or more alerts to add to the queued up list
	 * @return set of alerts to send in the near future
	 */
	private Set<String> queueAlerts(JSONObject... alerts) {
		// get a copy of the queued alerts
		Set<String> queued = new HashSet<String>(this.prefs.getStringSet(QUEUED_ALERT_IDS, new HashSet<String>()));
		// a raised alert is no longer to be cleared
		Set<String> cleared = new HashSet<String>(this.prefs.getStringSet(CLEARED_ALERT_IDS, new HashSet<String>()));
		try {
			// Each accepted alert is added to the set before the next one is checked. A repeated
			// id within one call is therefore also collapsed to its first occurrence.
			for (int i = 0; i < alerts.length; i++) {
				cleared = removeQueuedAlerts(cleared, i, alerts);
				// if the alert not already queued
				boolean add = true;
				for (String entry : queued) {
					JSONObject queuedAlert = new JSONObject(entry);
					if (alerts[i].optString(ALERT).equals(queuedAlert.optString(ALERT))) {
						add = false;
						break;
					}
				}
				if (add) {
					// add it to the queued alerts to sent
					queued.add(alerts[i].toString());
				}
			}
		} catch (Exception ex) {
			Log.e(TAG, ex.getMessage(), ex);
		}
		// save the queued up alerts
		this.prefs.edit().putStringSet(QUEUED_ALERT_IDS, queued).putStringSet(CLEARED_ALERT_IDS, cleared).apply();
		return queued;
	}

	/**
	 * Generates a JSON alert object using the supplied alert name.
	 * 
	 * @param alert
	 *            - alert associated with the notification.
	 * @param message
	 *            - optional message to use with the alert
	 * @return a JSON object representing the alert that can be sent to the MMWS
	 */
	private JSONObject buildAlert(String alert, String message) {
		// create object to store the alert
		JSONObject root = new JSONObject();
		try {
			// add alert details
			root.putOpt(ALERT, alert);
			// putOpt skips null values, so a null message leaves no "message" key in the alert.
			root.putOpt(MESSAGE, message);
		} catch (Exception ex) {
			Log.e(TAG, ex.getLocalizedMessage(), ex);
		}
		return root;
	}

	/**
	 * Creates an array of JSON alerts from an array of string alerts.
	 * 
	 * @param alerts
	 *            - the array of String alert names to convert to a JSON alert
	 * @return array of JSON objects that represent the alerts (and message)
	 */
	private JSONObject[] buildAlerts(String... alerts) {
		// allocate array of json objects
		JSONObject[] alarmsJSON = new JSONObject[alerts.length];
		// go through array of String alert names
		for (int i = 0; i < alerts.length; i++) {
			// convert the alert to a JSON alert object
			alarmsJSON[i] = buildAlert(alerts[i], null);
		}
		// The result has the same length and order as the input. Every element has a null message.
		return alarmsJSON;
	}

	/** Deletes all queued up alerts that have been sent successfully. */
	private void deleteQueuedAlerts() {
		// delete all the queued alerts from preferences
		this.prefs.edit().putStringSet(QUEUED_ALERT_IDS, null).apply();
	}

	/** Schedules the next send time for alerts. */
	private void scheduleNextSendTime() {
		// get access to the alarm service
		AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// intent for the scheduled broadcast
		Intent receiverIntent = new Intent(SEND_ACTION).setPackage(context.getPackageName());
		// build a pending intent with it
		PendingIntent receiverPendingIntent = PendingIntent.getBroadcast(context, 0, receiverIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		// schedule pending intent 15 minutes after the last alarm
		long scheduleTime = (lastAlarmTime() + FIFTEEN_MINS_MILLIS);
		// The same request code and target are reused for every call. With FLAG_UPDATE_CURRENT, a
		// new set() replaces a pending alarm instead of adding a second one. RTC_WAKEUP fires at
		// that wall-clock time even if the device is asleep.
		manager.set(AlarmManager.RTC_WAKEUP, scheduleTime, receiverPendingIntent);
	}

	/** Cleans up the alerts (by deleting them), and sets the time sent. */
	private void cleanupAlertsAndSetTimes() {
		// set last time the alert was sent
		setLastAlarmTime();
		// delete alerts from disk
		deleteQueuedAlerts();
		// This runs only after a successful post. A failed send leaves the queue and the 15-minute
		// window unchanged, so the next attempt is allowed right away.
		Log.i(TAG, "cleaning up");
	}

	/**
	 * Creates a JSON object used to represent either clearing set of alerts, or
	 * to send a set of not yet sent alerts.
	 * 
	 * @param shouldClear
	 *            - true if the object returned should be a "clear" operation,
	 *            or false for a "send alert" operation
	 * @return JSON object with either list of queued up alerts, or the list of
	 *         alerts to clear, depending on the value of the shouldClear
	 *         argument
	 */
	private JSONObject getAlertsSpecifyShouldClear(boolean shouldClear) {
		// create alerts JSON Object
		JSONObject alertsRoot = new JSONObject();
		// create alerts array object
		JSONArray alerts = new JSONArray();
		// If a stored entry cannot be parsed, the "alerts" key is never added and the root is
		// returned without it.
		try {
			// object containing alerts to process
			Set<String> set;
			// Only the clear payload carries an action. The send payload holds just the alerts
			// array.
			if (shouldClear) {
				// get cleared alerts
				set = this.prefs.getStringSet(CLEARED_ALERT_IDS, new HashSet<String>());
				// set up action to clear
				alertsRoot.put(KEY_ACTION, CLEAR);
			} else {
				// get alerts from disk
				set = this.prefs.getStringSet(QUEUED_ALERT_IDS, new HashSet<String>());
			}
			// go through each alert in the list
			for (String entry : set) {
				// add them to the alerts element
				alerts.put(new JSONObject(entry));
			}
			// add the alerts entry to the root
			alertsRoot.put(KEY_ALERTS, alerts);
		} catch (Exception ex) {
			Log.e(TAG, ex.getMessage(), ex);
		}
		return alertsRoot;
	}

	/**
	 * Handles the receive broadcast intent. This is called by the alarm manager
	 * after a scheduled wake time.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		// reset the scheduled next alarm time
		this.nextAlertSendTime = NO_SCHEDULED_SEND_TIME;
		// reschedule sending operation
		sendAlerts(context);
	}

	/**
	 * Sends an HTTP Post operation to the MMWS with the alerts for the device.
	 * 
	 * <p>
	 * If it is too early to send additional alerts, it will schedule the send
	 * operation at the next available time using an alarm service, as long as a
	 * send operation has not yet been scheduled. Clear operations piggy back
	 * off the send operations schedule.
	 * 
	 * @param context
	 *            - context of the application
	 */
	private void sendAlerts(final Context context) {
		// The work runs later on the shared background queue, and the lock is taken again inside
		// run(). Clears are posted whenever the throttle window is open, whether or not the alert
		// post succeeded, and are forgotten once their post succeeds. When the window is closed, an
		// alarm is scheduled only while nextAlertSendTime is unset, and any error from scheduling is
		// logged.
		BackgroundThreadQueue.sharedInstance().enqueue(new Runnable() {

			@Override
			public void run() {
				// lock on the shared lock as this may be executing in different
				// threads (even with the background workers)
				synchronized (instanceLock) {
					// allow new alerts to be sent only once every 15 minutes or more
					if (canSendAlert()) {
						// get queued up alerts
						JSONObject queuedAlerts = getAlertsSpecifyShouldClear(false);
						// post the alerts up to MMWS
						if (HttpAlertsService.postAlerts(queuedAlerts, context, tenantHandle, deviceId)) {
							// if successful, cleanup the alerts submitted, and
							// set the last alarm time
							cleanupAlertsAndSetTimes();
						}
						// get clear alerts
						queuedAlerts = getAlertsSpecifyShouldClear(true);
						// clear the alerts, and forget the clears once posted
						if (HttpAlertsService.postAlerts(queuedAlerts, context, tenantHandle, deviceId)) {
							prefs.edit().putStringSet(CLEARED_ALERT_IDS, null).apply();
						}
					} else if (nextAlertSendTime == NO_SCHEDULED_SEND_TIME) {
						// if we haven't scheduled the next send time
						try {
							// schedule it now
							scheduleNextSendTime();
						} catch (Exception ex) {
							Log.e(TAG, ex.getMessage(), ex);
						}
					}
				}
			}

		});

	}

}
