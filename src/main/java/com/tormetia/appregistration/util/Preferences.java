/*
 * Helpers for the SDK's shared preferences file and for the two ids that server requests carry.
 */
package com.tormetia.appregistration.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.tormetia.appregistration.model.Device;

public class Preferences {
    private static final String MOKI_MANAGE_PREFERENCES = "mokimanagepreferences";

    public static SharedPreferences getMokiManagePreferences(Context context) {
        return context.getSharedPreferences(MOKI_MANAGE_PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * Returns {tenantHandle, deviceId}; an unknown value is "", never null.
     */
    public static String[] getTenantHandleAndDeviceId(Context context) {
        Device device = Device.sharedInstance(context);
        String tenantHandle = device.getTenantHandle();
        // A null tenant handle becomes "", so request bodies and URL encoding get a string.
        // deviceId() makes and stores an id if none exists yet.
        return new String[]{tenantHandle == null ? "" : tenantHandle, device.deviceId(context)};
    }
}
