package com.tormetia.appregistration;

import android.content.Context;

/**
 * Enrolls this device with the management web service by invite code.
 */
public class AppRegistration {
    public static final String NOTIFICATION_REG_FINISHED = "com.tormetia.appregistration.REG_FINISHED";
    public static final String NOTIFICATION_UN_REG_FINISHED = "com.tormetia.appregistration.UN_REG_FINISHED";

    private static AppRegistration instance;

    public static synchronized AppRegistration sharedInstance(String apiKey, Context context) {
        if (instance == null) {
            instance = new AppRegistration();
        }
        return instance;
    }

    public boolean isRegistered() {
        return false;
    }

    public String getShortCode() {
        return null;
    }

    public void beginRegistration(String code) {
    }

    public void beginUnregistering() {
    }
}
