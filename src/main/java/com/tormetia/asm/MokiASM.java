package com.tormetia.asm;

import android.content.Context;

import org.json.JSONObject;

/**
 * Keeps the app's settings document and syncs it with the management web service.
 */
public class MokiASM {
    public static final String NOTIFICATION_PULL_FINISHED = "com.tormetia.asm.view.InvalidateTable";

    private static MokiASM instance;

    public static synchronized MokiASM sharedInstance(String apiKey, Context context) {
        if (instance == null) {
            instance = new MokiASM();
        }
        return instance;
    }

    public static MokiASM sharedInstance() {
        return instance;
    }

    public JSONObject getSettings() {
        return new JSONObject();
    }

    public void pushSettings(JSONObject values) {
    }

    public void pullSettings() {
    }
}
