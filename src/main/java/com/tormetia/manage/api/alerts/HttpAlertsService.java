package com.tormetia.manage.api.alerts;

import android.content.Context;

import org.json.JSONObject;

/**
 * Posts alerts, or clears them, at the management web service.
 */
public class HttpAlertsService {

    public static boolean postAlerts(JSONObject alerts, Context context, String tenantHandle, String deviceId) {
        return false;
    }
}
