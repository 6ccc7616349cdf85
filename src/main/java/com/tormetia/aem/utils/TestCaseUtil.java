/*
 * Keeps a local cache of compliance check definitions in scan_messages.json and turns it into
 * TestCase objects and report JSON. initScanMessages fetches the server's checks, keeps those
 * whose platform is ANDROID and stores them under Items, keeping any other top-level keys already
 * in the cached file. getTestCaseArray reads that cache back. buildReportJson then combines each
 * cached check with results from a caller-supplied JSON object into a report carrying device and
 * app details. getTestsWithResults instead reads checks and their statuses from a report-shaped
 * string.
 */
package com.tormetia.aem.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.tormetia.aem.data.model.TestCase;
import com.tormetia.aem.http.AEMHttpService;
import com.tormetia.appregistration.util.FileIO;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TestCaseUtil {

	/**
	 * These are field names of each check object in the fetched or cached JSON; TITLE, SCORE and
	 * MESSAGE further down serve as fallbacks.
	 */
	private static final String APP_VERSION = "appVersion";
	private static final String SCAN_TITLE = "scanTitle";
	private static final String FAIL_SCAN = "failScan";
	private static final String MORE_INFO = "moreInfo";
	private static final String REMEDY = "remedy";
	private static final String SCAN_MESSAGE = "scanMessage";
	private static final String FAIL_SCORE = "failScore";
	private static final String PASS_MESSAGE = "passMessage";
	private static final String FAIL_MESSAGE = "failMessage";
	private static final String TEST_CASE_KEY = "key";
	private static final String ITEMS = "Items";
	private static final String JSON_LOCATION = "scan_messages.json";
	
	/**
	 * These keys are used in the report JSON and in the results object passed to buildReportJson.
	 */
	public static final String LOCATION = "location";
	public static final String TIME_STAMP = "timestamp";
	public static final String COMPLIANT = "compliant";
	public static final String KEY = "key";
	public static final String COMPLIANCE_CHECKS = "complianceChecks";
	/**
	 * These placeholder names are written as name=value strings into a check's variables array.
	 */
	public static final String PERIPHERAL_KEY = "$peripheral_list$";
	public static final String PERIPHERALS_CASE = "peripherals";
	public static final String PERIPHERAL_LIST = "peripheralList";
	public static final String OS_VULNERABILITIES_CASE = "os_vunlerabilities";
	public static final String VERSION_KEY = "$os_version$";
	public static final String OS_INTEGRITY_VERSION = "$version$";
	public static final String VARIABLES = "variables";
	public static final String PLATFORM = "platform";
	public static final String ANDROID = "ANDROID";
	public static final String OS_VERSION = "osVersion";
	public static final String TITLE = "title";
	public static final String SCORE = "score";

	public static final String MESSAGE = "message";
	public static final String OS_INTEGRITY = "os_integrity";

	public static ArrayList<TestCase> getTestCaseArray(Context context)
			throws JSONException {
		String json = getScanMessages(context);
		return getTestCases(json, context);
	}
	
	public static void initScanMessages(Context context){
		String scanMessages = AEMHttpService.getComplianceChecks(context);
		saveScanMessages(context, scanMessages);
	}

	public static String getScanMessages(Context context){
		String result = "";
		try {
			// If the read throws IOException, the initial value is returned.
			result = FileIO.readFromFile(context, JSON_LOCATION);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}

	public static boolean scanMessagesNeedsInit(Context context){
		String scanMessages = getScanMessages(context);
		if (scanMessages == null){
			return true;
		}
		JSONObject json = null;
		try {
			json = new JSONObject(scanMessages);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Returns true when the cache cannot be parsed or has no non-empty Items array; a file
		// holding only other keys still needs init.
		return json == null || json.optJSONArray(ITEMS) == null || json.optJSONArray(ITEMS).length() < 1;
	}
	public static void saveScanMessages(Context context, String scanMessages){
		try {
			JSONObject json;
			String cached = getScanMessages(context);
			if(cached == null || cached.isEmpty())
				json = new JSONObject();
			else
				json = new JSONObject(cached);
			// Only Items is replaced; other keys already in the cached object are written back
			// unchanged.
			json.put(ITEMS, new JSONArray(getAndroidDefaultScanMessages(scanMessages)));
			FileIO.writeToFile(context, json.toString(), JSON_LOCATION);
		} catch (IOException e) {
			Log.e(TestCaseUtil.class.getSimpleName(), "Could not save scan messages");

		} catch (JSONException e) {	
			Log.e(TestCaseUtil.class.getSimpleName(), "Could not save scan messages");

		}
	}

	private static String getAndroidDefaultScanMessages(String inputJson)
			throws JSONException {
		JSONArray array = null;
		try {
			array = new JSONArray(inputJson);
		} catch (JSONException e) {
			Log.e(TestCaseUtil.class.getSimpleName(), "didin't work");
			throw e;
		}

		JSONArray result = new JSONArray();

		for (int i = 0; i < array.length(); i++) {
			JSONObject object = array.optJSONObject(i);
			// Entries without a platform field give an empty string and are dropped, as is any
			// platform other than ANDROID.
			if (object.optString(PLATFORM).equals(ANDROID)) {
				result.put(object);
			}
		}

		return result.toString();
	}

	public static ArrayList<TestCase> getTestCases(String jsonData,
			Context context) throws JSONException {
		JSONObject json = new JSONObject(jsonData);
		JSONArray array = json.optJSONArray(ITEMS);
		return getTestCases(context, array);
	}

	private static ArrayList<TestCase> getTestCases(Context context,
			JSONArray array) throws JSONException {
		ArrayList<TestCase> list = new ArrayList<TestCase>();
		for (int i = 0; i < array.length(); i++) {
			JSONObject object = array.optJSONObject(i);
			String testKey = object.optString(TEST_CASE_KEY);
			TestCase testCase = new TestCase();
			testCase.setKey(testKey);

			// Each field has a fallback. Without failMessage both descriptions use message,
			// without failScore the score comes from score, and without scanTitle the title comes
			// from title.
			if (object.has(FAIL_MESSAGE)) {
				testCase.setFailedDescription(object.optString(FAIL_MESSAGE));
				testCase.setPassedDescription(object.optString(PASS_MESSAGE));
			} else {
				testCase.setFailedDescription(object.optString(MESSAGE));
				testCase.setPassedDescription(object.optString(MESSAGE));
			}
			if (object.has(FAIL_SCORE)) {
				testCase.setScore(object.optDouble(FAIL_SCORE));
			} else {
				testCase.setScore(object.optDouble(SCORE));
			}
			testCase.setScanMessage(object.optString(SCAN_MESSAGE));
			testCase.setMoreInfo(object.optString(MORE_INFO));
			testCase.setFailScan(object.optBoolean(FAIL_SCAN));
			testCase.setRemedy(object.optString(REMEDY));
			if (object.has(SCAN_TITLE)) {
				// getString throws JSONException when the key is missing, so a check with neither
				// scanTitle nor title aborts the whole list.
				testCase.setScanTitle(object.getString(SCAN_TITLE));
			} else {
				testCase.setScanTitle(object.getString(TITLE));
			}

			list.add(testCase);
		}
		return list;
	}
	
	public static JSONObject buildReportJson(Context context, JSONObject json) throws JSONException {

		ArrayList<TestCase> testCases = getTestCaseArray(context);
		JSONObject reportObject = new JSONObject();

		JSONArray testsList = new JSONArray();
		for (TestCase item : testCases) {
			JSONObject test = new JSONObject();
			test.put(KEY, item.getKey());
			boolean compliant;

			// An explicit result in json wins; otherwise the check's own Passed() decides, so a
			// key absent from json still gets a compliant value.
			if (json.has(item.getKey())) {
				compliant = json.optBoolean(item.getKey());
			} else if (item.Passed()) {
				compliant = true;
			} else {
				compliant = false;
			}

			test.put(COMPLIANT, compliant);

			testsList.put(test);

			JSONArray variables = new JSONArray();

			JSONArray peripheralsList = json.optJSONArray(PERIPHERAL_LIST);

			// For example, a peripheralList of ["a", "b"] adds "$peripheral_list$=a,b" to the
			// peripherals check; an empty or missing list adds nothing.
			if (item.getKey().equals(PERIPHERALS_CASE) && peripheralsList != null
					&& peripheralsList.length() > 0) {

				StringBuilder sb = new StringBuilder();
				for (int i = 0; i < peripheralsList.length(); i++) {
					sb.append(peripheralsList.optString(i)).append(
							i < peripheralsList.length() - 1 ? "," : "");
				}
				variables.put(PERIPHERAL_KEY + "=" + sb.toString());
			} else if (item.getKey().equals(OS_VULNERABILITIES_CASE)) {
				// The OS checks carry the device's Android release string under their placeholder
				// name.
				variables.put(VERSION_KEY + "=" + android.os.Build.VERSION.RELEASE);

			} else if (item.getKey().equals(OS_INTEGRITY)) {
				variables.put(OS_INTEGRITY_VERSION + "=" + android.os.Build.VERSION.RELEASE);
			} // end if
			// The variables array is added only when one of the cases above filled it.
			if (variables.length() > 0) {
				test.put(VARIABLES, variables);
			} // end if
		} // end for

		reportObject.put(COMPLIANCE_CHECKS, testsList);
		// The timestamp is in milliseconds since the epoch.
		reportObject.put(TIME_STAMP, new Date().getTime());
		reportObject.put(LOCATION, json.optString(LOCATION));
		reportObject.put(PLATFORM, ANDROID);
		reportObject.put(OS_VERSION, android.os.Build.VERSION.RELEASE);
		reportObject.put(APP_VERSION, getAppVersion(context));

		return reportObject;
	}

	private static HashMap<String, TestCase> putToMap(
			ArrayList<TestCase> testCases) {
		// When keys repeat, the later check replaces the earlier one in the map.
		HashMap<String, TestCase> testCasesByKey = new HashMap<String, TestCase>();
		for (TestCase item : testCases) {
			testCasesByKey.put(item.getKey(), item);
		}
		return testCasesByKey;
	}

	public static ArrayList<TestCase> getTestsWithResults(String scanMessage,
			Context context) throws JSONException {
		JSONObject json = new JSONObject(scanMessage);
		JSONArray array = json.optJSONArray(COMPLIANCE_CHECKS);
		// Checks come from complianceChecks here, not Items, so that array must carry the
		// definition fields, including a title, for getTestCases.
		ArrayList<TestCase> tests = getTestCases(context, array);
		HashMap<String, TestCase> testCasesByKey = putToMap(tests);

		for (int i = 0; i < array.length(); i++) {
			JSONObject jTest = array.optJSONObject(i);
			// Each status is set on the map's entry for its key, so with duplicate keys the
			// earlier TestCase keeps its default status.
			TestCase test = testCasesByKey.get(jTest.optString(KEY));
			test.setStatus(jTest.optString("status"));
		}

		return tests;
	}

	private static String getAppVersion(Context context) {
		PackageInfo pInfo;
		String version = "";
		try {
			pInfo = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0);
			// When the package is not found, the initial value is returned.
			version = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e("AEMHttpService", "Could not get app version");
		}
		return version;
	}


}
