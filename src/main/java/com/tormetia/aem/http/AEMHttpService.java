/*
 * Builds JSON requests for the management web service and sends them over HttpURLConnection.
 * Service calls go through send, which adds the base address from the app's resources and sends
 * UTF-8 JSON. Uploads to storage slots go through put, using an absolute url and an Authorization
 * header. Both end in request, which turns any answer outside 2xx into an IOException. Every body
 * sent to the service starts from ids. Failed heartbeats are kept through HeartBeatDataAccess and
 * resent before the next one. Failure handling differs: some methods rethrow, others return null,
 * false or "[]".
 */
package com.tormetia.aem.http;

import android.content.Context;

import com.google.gson.Gson;
import com.tormetia.aem.data.model.Command;
import com.tormetia.aem.data.model.ComplianceReport;
import com.tormetia.aem.data.model.HeartBeatDataAccess;
import com.tormetia.aem.data.model.Log;
import com.tormetia.aem.data.model.ScanResults;
import com.tormetia.aem.data.model.SecurityInfo;
import com.tormetia.aem.data.model.ServiceResponse;
import com.tormetia.aem.utils.LoggingService;
import com.tormetia.aem.utils.TestCaseUtil;
import com.tormetia.appregistration.util.Preferences;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Calls of the management web service (MMWS) over HTTP with JSON bodies.
 */
public class AEMHttpService {
    private static final String TAG = "AEMHttpService";

    /**
     * The service's base address: the string resource mmws_base_url, which a host app overrides.
     */
    public static String baseUrl(Context context) {
        // The resource is looked up by name at run time in the running app's package. If no such
        // string exists, the id is 0 and getString throws Resources.NotFoundException.
        return context.getString(context.getResources().getIdentifier("mmws_base_url", "string", context.getPackageName()));
    }

    /**
     * Sends body (JSON text, or null for none) with the method to path under the base address and
     * returns the answer's text. An answer outside 2xx throws an IOException.
     */
    public static String send(Context context, String method, String path, String body) throws IOException {
        // The path is appended as is, so the base address and the path must agree on the slash
        // between them. The Content-Type header goes out only with a body, because request sets
        // its header only when data is non-null.
        return request(baseUrl(context) + path, method, "Content-Type", "application/json; charset=utf-8",
                body == null ? null : body.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Sends data (or none) with the method and, along with data, the header to url, and returns the
     * answer's text. An answer outside 2xx throws an IOException.
     */
    private static String request(String url, String method, String header, String value, byte[] data) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod(method);
            // Waits up to 15 seconds to connect and 30 seconds between reads; a timeout surfaces
            // as an IOException.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            if (data != null) {
                // The header goes out only with a body. The body stream is closed before the
                // response code is asked for.
                connection.setDoOutput(true);
                connection.setRequestProperty(header, value);
                OutputStream out = connection.getOutputStream();
                out.write(data);
                out.close();
            }
            int code = connection.getResponseCode();
            // For codes of 400 and up, getInputStream throws, so the error stream is read instead.
            // That stream can be null, and then the text is empty.
            InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            if (in != null) {
                byte[] buffer = new byte[4096];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    answer.write(buffer, 0, read);
                }
                in.close();
            }
            String text = new String(answer.toByteArray(), StandardCharsets.UTF_8);
            // The body is read before this check so the exception message carries the server's
            // text. For example, a 404 yields an IOException naming the method, the url, 404 and
            // the error body. Any 1xx or 3xx code that reaches this point also throws.
            if (code < 200 || code > 299) {
                throw new IOException(method + " " + url + " answered " + code + ": " + text);
            }
            return text;
        } finally {
            // Runs on success and on failure alike.
            connection.disconnect();
        }
    }

    /**
     * The base object that every request body sent to the service is built on.
     */
    private static JSONObject ids(String tenantHandle, String deviceId) throws JSONException {
        return new JSONObject().put("tenantHandle", tenantHandle).put("deviceId", deviceId);
    }

    /**
     * Posts the status with the log. Heartbeats kept from failed sends go first; when any send
     * fails, this one is kept for the next heartbeat and the exception is rethrown.
     */
    public static void runHeartBeatWithStatus(String status, String tenantHandle, String deviceId, Context context, Log log) throws IOException, JSONException {
        // The log goes through Gson and is parsed back into a JSONObject, so it nests as an object
        // rather than as a quoted string. A JSONException here is thrown before the queue is
        // opened.
        String body = ids(tenantHandle, deviceId).put("status", status)
                .put("log", new JSONObject(new Gson().toJson(log))).toString();
        HeartBeatDataAccess heartBeats = new HeartBeatDataAccess(context);
        heartBeats.open();
        try {
            try {
                // Kept bodies go first, in the order findAll returns them. On an IOException at
                // any point, the current body is saved too; any other exception skips the save.
                // Rows are cleared only after every send succeeds, so kept bodies sent before a
                // failure go out again next time.
                for (String kept : heartBeats.findAll()) {
                    send(context, "POST", "/apps/heartbeat", kept);
                }
                send(context, "POST", "/apps/heartbeat", body);
            } catch (IOException e) {
                heartBeats.save(body);
                throw e;
            }
            heartBeats.deleteAll();
        } finally {
            heartBeats.close();
        }
    }

    /**
     * Sent once with no queue; a failure is thrown to the caller.
     */
    public static void putStatus(Log log, String tenantHandle, String deviceId, Context context) throws IOException, JSONException {
        send(context, "POST", "/apps/status", ids(tenantHandle, deviceId)
                .put("log", new JSONObject(new Gson().toJson(log))).toString());
    }

    /**
     * Scans the device, posts the report and stores the answer under "lastComplianceReport".
     * Returns null when any step fails.
     */
    public static ComplianceReport postComplianceReports(Context context) {
        try {
            // Index 0 is the tenant handle and index 1 the device id, matching how ids is called
            // below.
            String[] tenantHandleAndDeviceId = Preferences.getTenantHandleAndDeviceId(context);
            if (TestCaseUtil.scanMessagesNeedsInit(context)) {
                TestCaseUtil.initScanMessages(context);
            }
            SecurityInfo scan = SecurityInfo.scan(context);
            ScanResults scanResults = new ScanResults(scan, context);
            Gson gson = new Gson();
            JSONObject json = new JSONObject(gson.toJson(scanResults));
            String answer = send(context, "POST", "/apps/complianceReport",
                    ids(tenantHandleAndDeviceId[0], tenantHandleAndDeviceId[1])
                            .put("report", TestCaseUtil.buildReportJson(context, json)).toString());
            // The answer is parsed before it is stored, so an answer that fails to parse is
            // neither stored nor returned. The raw text, not the parsed object, is what gets
            // saved.
            ComplianceReport report = gson.fromJson(answer, ComplianceReport.class);
            Preferences.getMokiManagePreferences(context).edit().putString("lastComplianceReport", answer).apply();
            return report;
        } catch (Exception e) {
            android.util.Log.e(TAG, "could not post compliance report", e);
            return null;
        }
    }

    /**
     * Returns "[]" when the checks cannot be fetched.
     */
    public static String getComplianceChecks(Context context) {
        try {
            return send(context, "GET", "/apps/complianceChecks", null);
        } catch (IOException e) {
            android.util.Log.e(TAG, "could not get compliance checks", e);
            return "[]";
        }
    }

    public static void handleCommand(Command command, String tenantHandle, String deviceId, Context context, Log log) throws IOException, JSONException {
        // Each name is compared with the constant first, so a null command name falls through to
        // the warning.
        String name = command.getCommand();
        if ("status".equals(name)) {
            putStatus(log, tenantHandle, deviceId, context);
        } else if ("heartbeat".equals(name)) {
            runHeartBeatWithStatus(LoggingService.IDLE, tenantHandle, deviceId, context, log);
        } else if (LoggingService.NOTIFICATION_SYNC_LOGS.equals(name)) {
            LoggingService.storeLog(context);
        } else if ("compliance".equals(name)) {
            // The null result is ignored here, so a failed compliance post does not throw from
            // handleCommand.
            postComplianceReports(context);
        } else {
            android.util.Log.w(TAG, "unknown command " + name);
        }
    }

    public static ServiceResponse requestGoogleCloudStorageUrls(String tenantHandle, String deviceId, String[] fileNames, String path, Context context) throws IOException, JSONException {
        // The file names go as a JSON array, and the caller supplies the path rather than it being
        // fixed here.
        String body = ids(tenantHandle, deviceId).put("fileNames", new JSONArray(Arrays.asList(fileNames))).toString();
        return new Gson().fromJson(send(context, "POST", path, body), ServiceResponse.class);
    }

    /**
     * The whole list is serialized as one JSON array and uploaded in a single PUT.
     */
    public static boolean uploadLogToGoogleCloudStorage(List<Log> logs, String url, String auth) {
        return put(url, auth, new Gson().toJson(logs).getBytes(StandardCharsets.UTF_8));
    }

    public static boolean uploadToGoogleCloudStorage(String url, String auth, byte[] data) {
        return put(url, auth, data);
    }

    /**
     * PUTs data to an upload slot's absolute url; true on a 2xx answer.
     */
    private static boolean put(String url, String auth, byte[] data) {
        try {
            // url is absolute and not under the base address. auth is sent in the Authorization
            // header only when data is non-null.
            request(url, "PUT", "Authorization", auth, data);
            return true;
        } catch (IOException e) {
            android.util.Log.e(TAG, "upload to " + url + " failed", e);
            return false;
        }
    }

    /**
     * Reports one file's upload status. Unlike the other service posts, any exception, JSON or
     * network, becomes false.
     */
    public static boolean reportUploadStatusFor(String tenantHandle, String deviceId, String status, String fileName, String path, Context context) {
        try {
            send(context, "POST", path, ids(tenantHandle, deviceId).put("status", status).put("fileName", fileName).toString());
            return true;
        } catch (Exception e) {
            android.util.Log.e(TAG, "could not report upload status " + status + " of " + fileName, e);
            return false;
        }
    }
}
