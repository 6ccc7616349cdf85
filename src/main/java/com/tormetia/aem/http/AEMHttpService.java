package com.tormetia.aem.http;

import android.content.Context;

import com.tormetia.aem.data.model.Command;
import com.tormetia.aem.data.model.ComplianceReport;
import com.tormetia.aem.data.model.Log;
import com.tormetia.aem.data.model.ServiceResponse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Calls of the management web service (MMWS) over HTTP with JSON bodies.
 */
public class AEMHttpService {
    private static final String TAG = "AEMHttpService";

    /**
     * The service's base address: the string resource mmws_base_url, which a host app overrides.
     */
    public static String baseUrl(Context context) {
        return context.getString(context.getResources().getIdentifier("mmws_base_url", "string", context.getPackageName()));
    }

    /**
     * Sends body (JSON text, or null for none) with the method to path under the base address and
     * returns the answer's text. An answer outside 2xx throws an IOException.
     */
    public static String send(Context context, String method, String path, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl(context) + path).openConnection();
        try {
            connection.setRequestMethod(method);
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                OutputStream out = connection.getOutputStream();
                out.write(body.getBytes(StandardCharsets.UTF_8));
                out.close();
            }
            int code = connection.getResponseCode();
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
            if (code < 200 || code > 299) {
                throw new IOException(method + " " + path + " answered " + code + ": " + text);
            }
            return text;
        } finally {
            connection.disconnect();
        }
    }

    public static void runHeartBeatWithStatus(String status, String tenantHandle, String deviceId, Context context, Log log) throws IOException {
    }

    public static void putStatus(Log log, String tenantHandle, String deviceId, Context context) throws IOException {
    }

    public static ComplianceReport postComplianceReports(Context context) {
        return null;
    }

    public static String getComplianceChecks(Context context) {
        return "[]";
    }

    public static void handleCommand(Command command, String tenantHandle, String deviceId, Context context, Log log) throws IOException {
    }

    public static ServiceResponse requestGoogleCloudStorageUrls(String tenantHandle, String deviceId, String[] fileNames, String path, Context context) throws IOException {
        return null;
    }

    public static boolean uploadLogToGoogleCloudStorage(List<Log> logs, String url, String auth) {
        return false;
    }

    public static boolean uploadToGoogleCloudStorage(String url, String auth, byte[] data) {
        return false;
    }

    public static boolean reportUploadStatusFor(String tenantHandle, String deviceId, String status, String fileName, String path, Context context) {
        return false;
    }
}
