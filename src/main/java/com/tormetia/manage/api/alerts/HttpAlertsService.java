package com.tormetia.manage.api.alerts;

import android.content.Context;
import android.util.Log;

import com.tormetia.aem.http.AEMHttpService;

import org.json.JSONObject;

/**
 * Posts alerts, or clears them, at the management web service.
 */
public class HttpAlertsService {
    private static final String TAG = "HttpAlertsService";

    /**
     * Adds the tenant handle and device id to the payload and posts it; true when the server took it.
     */
    public static boolean postAlerts(JSONObject alerts, Context context, String tenantHandle, String deviceId) {
        try {
            alerts.put("tenantHandle", tenantHandle).put("deviceId", deviceId);
            AEMHttpService.send(context, "POST", "/apps/alerts", alerts.toString());
            return true;
        } catch (Exception e) {
            Log.e(TAG, "could not post alerts", e);
            return false;
        }
    }
}
