package com.tormetia.manage.api.exceptionhandling;

import android.content.Context;
import android.util.Log;

import com.tormetia.aem.data.model.LogDataAccess;
import com.tormetia.aem.http.AEMHttpService;
import com.tormetia.aem.utils.LoggingService;
import com.tormetia.appregistration.model.Device;
import com.tormetia.appregistration.threading.BackgroundThreadQueue;
import com.tormetia.manage.api.MokiManage;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Catches any unhandled Java exceptions. Saves them with the device status, posts them up to MMWS and
 * then hands them on to the default handler that was in place before (on Android, the one ending the app).
 *
 */
public class CrashReporter implements Thread.UncaughtExceptionHandler {
	/** Context of the application. */
	private Context context;
	/** Default handler in place when this reporter was created. */
	private Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();

	/**
	 * Creates a crash reporter using the supplied context of the application.
	 *
	 * @param context
	 *            - context of the application
	 */
	public CrashReporter(Context context) {
		this.context = context;
	}

	/**
	 * Handles any uncaught exceptions that occur.
	 *
	 * @param thread
	 *            - thread the error occurred on
	 * @param ex
	 *            - error
	 */
	@Override
	public void uncaughtException(final Thread thread, final Throwable ex) {
		// This logs synchronously so the trace reaches logcat before any of the queued work below
		// runs.
		Log.e("CrashReporter", ex.getLocalizedMessage(), ex);
		BackgroundThreadQueue.sharedInstance().enqueue(new Runnable() {
			@Override
			public void run() {
				try {
					// get status of the device to save it for crash report
					com.tormetia.aem.data.model.Log log = new com.tormetia.aem.data.model.Log(context);
					// The full stack trace is rendered as text and stored in the device status of
					// the crash log.
					StringWriter errors = new StringWriter();
					ex.printStackTrace(new PrintWriter(errors));
					String crash = errors.toString();
					log.getDeviceStatus().setCrash(crash);
					// disk access
					LogDataAccess logProvider = new LogDataAccess(context);
					// The log is saved locally before any upload is tried. The crash is kept on
					// disk even when the device is not registered or the upload fails.
					logProvider.open();
					try {
						logProvider.save(log);
					} finally {
						logProvider.close();
					}
					// if successfully registered
					if (MokiManage.sharedInstance().isRegistered()) {
						try {
							// get device data
							Device d = Device.sharedInstance(context);
							// post status and crash report
							AEMHttpService.runHeartBeatWithStatus(LoggingService.CRASH, d.getTenantHandle(), d.deviceId(context), context, log);
						} catch (Exception exception) {
							// This inner catch keeps an upload failure from reaching the outer
							// handler. The locally saved log is unaffected.
							Log.e("AEMManager", exception.getMessage(), exception);
						}
					}
				} catch (Exception exception) {
					Log.e("CrashReporter", exception.getLocalizedMessage(), exception);
				}
				// handed on only now, as the previous handler may end the process before the save
				if (previousHandler != null) {
					previousHandler.uncaughtException(thread, ex);
				}
			}
		});
	}
}
