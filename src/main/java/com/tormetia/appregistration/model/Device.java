/*
 * Holds this install's registration details in memory, loaded once from a private preferences file
 * when the single instance is first made. Setters change only the fields, and nothing reaches the
 * file until save() writes them all together. Callers therefore set what they need and then save,
 * as registering and unregistering do. The device id is kept apart in the same file and is written
 * as soon as it is made.
 */
package com.tormetia.appregistration.model;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * What this install knows of its registration, kept in its own preferences.
 */
public class Device {
    private static final String PREFERENCES_NAME = "mokidevice";
    private static Device instance;

    private final SharedPreferences prefs;
    private String tenantHandle;
    private String companyName;
    private String supportID;
    private String contactNumber;
    private String inviteCode;
    private boolean registered;
    private long lastStartTime;

    private Device(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        tenantHandle = prefs.getString("tenantHandle", null);
        companyName = prefs.getString("companyName", null);
        supportID = prefs.getString("supportID", null);
        contactNumber = prefs.getString("contactNumber", null);
        inviteCode = prefs.getString("inviteCode", null);
        registered = prefs.getBoolean("registered", false);
        lastStartTime = prefs.getLong("lastStartTime", 0);
    }

    /**
     * The context is used only when the instance is first made; later calls return that same
     * object whatever context they pass.
     */
    public static synchronized Device sharedInstance(Context context) {
        if (instance == null) {
            instance = new Device(context);
        }
        return instance;
    }

    /**
     * commit writes synchronously, and a null field is stored as a removal, so the constructor
     * reads it back as null.
     */
    public synchronized void save() {
        prefs.edit()
                .putString("tenantHandle", tenantHandle)
                .putString("companyName", companyName)
                .putString("supportID", supportID)
                .putString("contactNumber", contactNumber)
                .putString("inviteCode", inviteCode)
                .putBoolean("registered", registered)
                .putLong("lastStartTime", lastStartTime)
                .commit();
    }

    /**
     * A random id made on first use and kept for the life of the install.
     */
    public synchronized String deviceId(Context context) {
        // The id is not part of save() or clearRegistration(), so it survives unregistering and
        // stays the same across enrollments.
        String deviceId = prefs.getString("deviceId", null);
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString();
            // It is written straight away, so a second call, even before any save(), returns the
            // same id.
            prefs.edit().putString("deviceId", deviceId).commit();
        }
        return deviceId;
    }

    public void setRegistered() {
        registered = true;
    }

    public boolean isRegistered() {
        return registered;
    }

    /** Forgets what registration filled in; the device id stays. */
    public void clearRegistration() {
        // This changes memory only: call save() afterwards or the file still holds the old
        // registration. lastStartTime is left as it was.
        registered = false;
        tenantHandle = null;
        companyName = null;
        supportID = null;
        contactNumber = null;
        inviteCode = null;
    }

    public long getLastStartTime() {
        return lastStartTime;
    }

    public void setlastStartTime(long lastStartTime) {
        this.lastStartTime = lastStartTime;
    }

    public String getTenantHandle() {
        return tenantHandle;
    }

    public void setTenantHandle(String tenantHandle) {
        this.tenantHandle = tenantHandle;
    }

    public String getCompanyName() {
        return companyName;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    public String getSupportID() {
        return supportID;
    }

    public void setSupportID(String supportID) {
        this.supportID = supportID;
    }

    public String getContactNumber() {
        return contactNumber;
    }

    public void setContactNumber(String contactNumber) {
        this.contactNumber = contactNumber;
    }

    public String getInviteCode() {
        return inviteCode;
    }

    public void setInviteCode(String inviteCode) {
        this.inviteCode = inviteCode;
    }
}
