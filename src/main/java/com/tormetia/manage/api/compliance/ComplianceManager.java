package com.tormetia.manage.api.compliance;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.tormetia.aem.data.model.ComplianceReport;
import com.tormetia.aem.http.AEMHttpService;
import com.tormetia.appregistration.threading.BackgroundThreadQueue;
import com.tormetia.appregistration.util.Preferences;
import com.tormetia.manage.api.MokiManage;

/**
 * Gets a compliance report on a background thread and hands it to the caller on the main thread.
 */
public class ComplianceManager {
	/** Key to store the last compliance report found. */
	private final static String LAST_COMPLIANCE_REPORT = "lastComplianceReport";

	/**
	 * Retrieves the last compliance report. If no report is stored in the shared
	 * preferences, it posts the compliance report to MMWS and uses the returned
	 * report. Otherwise it returns the report stored in the shared preferences
	 * as a Json Object.
	 *
	 * @param callback
	 *            - callback to be called with the compliance report
	 * @param context
	 *            - context of the application
	 */
	public static void getComplianceReport(final MokiManage.IComplianceReportCallback callback, final Context context) {
		BackgroundThreadQueue.sharedInstance().enqueue(new Runnable() {
			public void run() {
				SharedPreferences prefs = Preferences.getMokiManagePreferences(context);
				// A stored report is used as is, without contacting the server. A new report is
				// posted only when nothing is stored under this key, and this method does not
				// store the result.
				String lastReport = prefs.getString(LAST_COMPLIANCE_REPORT, null);
				ComplianceReport report = null;
				if (lastReport == null) {
					report = AEMHttpService.postComplianceReports(context);
				} else {
					report = new Gson().fromJson(lastReport, ComplianceReport.class);
				}
				invokeCallbackOnUIThread(callback, report);
			}

		});
	}

	/**
	 * Invokes the callback on the UI thread of the application.
	 *
	 * @param callback
	 *            - IComplianceReportCallback to be called with the compliance report results
	 * @param report
	 *            - Compliance report to supply the callback
	 */
	private static void invokeCallbackOnUIThread(final MokiManage.IComplianceReportCallback callback, final ComplianceReport report) {
		// Binding the Handler to the main looper makes the callback run on the UI thread,
		// whichever background worker produced the report.
		Handler mainHandler = new Handler(Looper.getMainLooper());
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				callback.reportReceived(report);
			}
		});
	}
}
