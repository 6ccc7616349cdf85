package com.tormetia.appregistration.listener;

import org.json.JSONObject;

/**
 * Receives the push notifications the host app hands to AppRegistration.
 */
public interface NotificationListener {
    /** True when the listener is to be dropped after this notification. */
    boolean shouldRemoveListener();

    void receivedNotification(JSONObject jsonObject);
}
