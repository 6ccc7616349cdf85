package com.tormetia.appregistration;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.tormetia.aem.AEManager;
import com.tormetia.aem.http.AEMHttpService;
import com.tormetia.appregistration.listener.NotificationListener;
import com.tormetia.appregistration.model.Device;
import com.tormetia.appregistration.threading.BackgroundThreadQueue;
import com.tormetia.appregistration.util.Preferences;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

/**
 * Enrolls this device with the management web service by invite code.
 */
public class AppRegistration {
    public static final String NOTIFICATION_REG_FINISHED = "com.tormetia.appregistration.REG_FINISHED";
    public static final String NOTIFICATION_UN_REG_FINISHED = "com.tormetia.appregistration.UN_REG_FINISHED";

    private static final String TAG = "AppRegistration";
    private static AppRegistration instance;

    private String apiKey;
    private final Context context;
    private final List<NotificationListener> listeners = new ArrayList<NotificationListener>();

    private AppRegistration(String apiKey, Context context) {
        this.apiKey = apiKey;
        this.context = context.getApplicationContext();
    }

    /**
     * Callers inside the SDK pass "" as the key; a non-empty key, as the host app's start gives,
     * is kept.
     */
    public static synchronized AppRegistration sharedInstance(String apiKey, Context context) {
        if (instance == null) {
            instance = new AppRegistration(apiKey, context);
        } else if (apiKey != null && apiKey.length() > 0) {
            instance.apiKey = apiKey;
        }
        return instance;
    }

    public boolean isRegistered() {
        return Device.sharedInstance(context).isRegistered();
    }

    /** The invite code this device enrolled with. */
    public String getShortCode() {
        return Device.sharedInstance(context).getInviteCode();
    }

    /**
     * Sends the code on the background queue. REG_FINISHED's "message" is the server's word on
     * settings ("push" or "pull"), or "FAILED".
     */
    public void beginRegistration(final String code) {
        BackgroundThreadQueue.sharedInstance().enqueue(new Runnable() {
            @Override
            public void run() {
                String message = "FAILED";
                try {
                    Device device = Device.sharedInstance(context);
                    String deviceId = device.deviceId(context);
                    JSONObject body = new JSONObject();
                    body.put("apiKey", apiKey);
                    body.put("inviteCode", code);
                    body.put("deviceId", deviceId);
                    body.put("platform", "ANDROID");
                    JSONObject answer = new JSONObject(AEMHttpService.send(context, "POST", "/apps/register", body.toString()));
                    device.setTenantHandle(answer.getString("tenantHandle"));
                    device.setCompanyName(answer.optString("companyName"));
                    device.setSupportID(answer.optString("supportId"));
                    device.setContactNumber(answer.optString("contactNumber"));
                    device.setInviteCode(code);
                    device.setRegistered();
                    device.save();
                    AEManager.run(context, device.getTenantHandle(), deviceId, true);
                    message = answer.optString("settings");
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage(), e);
                }
                broadcast(NOTIFICATION_REG_FINISHED, message);
            }
        });
    }

    /**
     * Tells the server on the background queue, then forgets the registration here even when the
     * server could not be told.
     */
    public void beginUnregistering() {
        BackgroundThreadQueue.sharedInstance().enqueue(new Runnable() {
            @Override
            public void run() {
                try {
                    String[] tenantHandleAndDeviceId = Preferences.getTenantHandleAndDeviceId(context);
                    JSONObject body = new JSONObject();
                    body.put("apiKey", apiKey);
                    body.put("tenantHandle", tenantHandleAndDeviceId[0]);
                    body.put("deviceId", tenantHandleAndDeviceId[1]);
                    AEMHttpService.send(context, "POST", "/apps/unregister", body.toString());
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage(), e);
                }
                Device device = Device.sharedInstance(context);
                device.clearRegistration();
                device.save();
                broadcast(NOTIFICATION_UN_REG_FINISHED, "unregistered");
            }
        });
    }

    /**
     * One listener of a class at a time: a newer one (a service created again) takes the place of
     * the older one.
     */
    public void addNotificationListener(NotificationListener listener) {
        synchronized (listeners) {
            Iterator<NotificationListener> iterator = listeners.iterator();
            while (iterator.hasNext()) {
                if (iterator.next().getClass().equals(listener.getClass())) {
                    iterator.remove();
                }
            }
            listeners.add(listener);
        }
    }

    /**
     * The host app calls this with each push notification it receives. The listeners get it on the
     * background queue; those that then want to be removed are dropped.
     */
    public void receivedNotification(final JSONObject notification) {
        BackgroundThreadQueue.sharedInstance().enqueue(new Runnable() {
            @Override
            public void run() {
                List<NotificationListener> current;
                synchronized (listeners) {
                    current = new ArrayList<NotificationListener>(listeners);
                }
                for (NotificationListener listener : current) {
                    listener.receivedNotification(notification);
                    if (listener.shouldRemoveListener()) {
                        synchronized (listeners) {
                            listeners.remove(listener);
                        }
                    }
                }
            }
        });
    }

    private void broadcast(String action, String message) {
        Intent intent = new Intent(action);
        intent.putExtra("message", message);
        context.sendBroadcast(intent);
    }
}
