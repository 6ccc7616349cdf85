/*
 * Keeps one settings document for the app in private preferences and syncs it with the server on
 * the shared background queue, so pushes and pulls run one at a time in call order. getSettings()
 * reads the stored copy on the caller's thread. pushSettings() stores edited values and posts
 * them. pullSettings() fetches a new document, carries old values across a version change, stores
 * it and broadcasts. The key-taking sharedInstance must run before the no-argument one returns an
 * object.
 */
package com.tormetia.asm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.tormetia.aem.http.AEMHttpService;
import com.tormetia.appregistration.threading.BackgroundThreadQueue;
import com.tormetia.appregistration.util.Preferences;
import com.tormetia.asm.settings.utils.VersionMigrator;

import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the app's settings document and syncs it with the management web service.
 */
public class MokiASM {
    public static final String NOTIFICATION_PULL_FINISHED = "com.tormetia.asm.view.InvalidateTable";

    private static final String TAG = "MokiASM";
    private static final String PREFERENCES_NAME = "mokiasm";
    private static final String SETTINGS = "settings";
    private static MokiASM instance;

    private String apiKey;
    private final Context context;

    private MokiASM(String apiKey, Context context) {
        this.apiKey = apiKey;
        this.context = context.getApplicationContext();
    }

    /**
     * Callers inside the SDK pass "" as the key; a non-empty key, as the host app's start gives,
     * is kept.
     */
    public static synchronized MokiASM sharedInstance(String apiKey, Context context) {
        if (instance == null) {
            instance = new MokiASM(apiKey, context);
        } else if (apiKey != null && apiKey.length() > 0) {
            instance.apiKey = apiKey;
        }
        return instance;
    }

    /**
     * Returns null until sharedInstance(apiKey, context) has run.
     */
    public static MokiASM sharedInstance() {
        return instance;
    }

    private SharedPreferences preferences() {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * The stored document {"Version", "Groups", "Values"}; before any pull just {"Values": {}}.
     */
    public JSONObject getSettings() {
        JSONObject settings = new JSONObject();
        try {
            String stored = preferences().getString(SETTINGS, null);
            if (stored != null) {
                settings = new JSONObject(stored);
            }
            // An empty Values object is added when it is missing; e.g. {"Version":"2"} comes back
            // as {"Version":"2","Values":{}}, while the stored text is left as it is.
            if (settings.optJSONObject("Values") == null) {
                settings.put("Values", new JSONObject());
            }
        } catch (JSONException e) {
            // If the stored text does not parse, the empty object built above is returned without
            // a Values key.
            Log.e(TAG, e.getMessage(), e);
        }
        return settings;
    }

    private void store(JSONObject settings) {
        // commit writes synchronously, so the stored text is in place before the queued task goes
        // on.
        preferences().edit().putString(SETTINGS, settings.toString()).commit();
    }

    /**
     * Stores the values given (null keeps the stored ones) and sends them, on the background queue.
     */
    public void pushSettings(final JSONObject values) {
        BackgroundThreadQueue.sharedInstance().enqueue(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject settings = getSettings();
                    // With null, the stored document is not rewritten and its current values are
                    // sent.
                    if (values != null) {
                        settings.put("Values", values);
                        store(settings);
                    }
                    String[] tenantHandleAndDeviceId = Preferences.getTenantHandleAndDeviceId(context);
                    JSONObject body = new JSONObject();
                    body.put("apiKey", apiKey);
                    body.put("tenantHandle", tenantHandleAndDeviceId[0]);
                    body.put("deviceId", tenantHandleAndDeviceId[1]);
                    // Only the values go to the server, not the groups or the version.
                    body.put("Values", settings.getJSONObject("Values"));
                    AEMHttpService.send(context, "POST", "/apps/settings", body.toString());
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage(), e);
                }
            }
        });
    }

    /**
     * Fetches the document on the background queue. When its Version differs from the stored
     * one's, the stored values are carried over into it. Then it is stored and
     * NOTIFICATION_PULL_FINISHED is broadcast.
     */
    public void pullSettings() {
        BackgroundThreadQueue.sharedInstance().enqueue(new Runnable() {
            @Override
            public void run() {
                try {
                    String[] tenantHandleAndDeviceId = Preferences.getTenantHandleAndDeviceId(context);
                    // Both ids are URL-encoded, so an unknown tenant handle is sent as an empty
                    // parameter.
                    String path = "/apps/settings?tenantHandle=" + URLEncoder.encode(tenantHandleAndDeviceId[0], "UTF-8")
                            + "&deviceId=" + URLEncoder.encode(tenantHandleAndDeviceId[1], "UTF-8");
                    JSONObject pulled = new JSONObject(AEMHttpService.send(context, "GET", path, null));
                    String stored = preferences().getString(SETTINGS, null);
                    if (stored != null) {
                        JSONObject old = new JSONObject(stored);
                        // A missing Version reads as "", so a stored document without one and a
                        // pulled document with one count as different versions.
                        if (!old.optString("Version").equals(pulled.optString("Version"))) {
                            VersionMigrator.migrateOldSettingsIntoNewSettings(old, pulled, pulled);
                        }
                    }
                    // The pulled document is stored whole, replacing the old one, whether or not
                    // its version changed.
                    store(pulled);
                    // The broadcast is sent after the store, so receivers that call getSettings()
                    // read the new document.
                    context.sendBroadcast(new Intent(NOTIFICATION_PULL_FINISHED));
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage(), e);
                }
            }
        });
    }
}
