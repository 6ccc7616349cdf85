package com.tormetia.aem.data.model;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;

/**
 * Raw device settings captured by one scan. ScanResults turns them into pass or fail flags.
 */
public class SecurityInfo {

    @Expose
    private boolean discEncryptionEnabled = false;

    @Expose
    private boolean passwordEnabled = false;

    @Expose
    private boolean rooted;

    @Expose
    private boolean nonMarketAppsEnabled = false;

    @Expose
    private boolean usbDebuggingEnabled = false;

    @Expose
    private boolean nfcEnabled = false;

    /**
     * May be null, and ScanResults counts null as a pass.
     */
    @Expose
    private String wifiSecurityLevel;

    @Expose
    ArrayList<Peripheral> peripherals;


    /**
     * Stores the peripherals list reference as given, without copying it.
     */
    public SecurityInfo(boolean rooted, boolean discEncryptionEnabled,
                        boolean passwordEnabled, boolean nonMarketApp,
                        boolean usbDebugEnabled, boolean nfcEnabled, ArrayList<Peripheral> peripherals, String wifiSecurityLevel) {
        super();

        this.rooted = rooted;
        this.discEncryptionEnabled = discEncryptionEnabled;
        this.passwordEnabled = passwordEnabled;
        this.nonMarketAppsEnabled = nonMarketApp;
        this.usbDebuggingEnabled = usbDebugEnabled;
        this.nfcEnabled = nfcEnabled;
        this.peripherals = peripherals;
        this.wifiSecurityLevel = wifiSecurityLevel;
    }

    public boolean isRooted() {
        return rooted;
    }

    public boolean isDiscEncryptionEnabled() {
        return discEncryptionEnabled;
    }

    public boolean isPasswordEnabled() {
        return passwordEnabled;
    }

    public boolean isNonMarketAppsEnabled() {
        return nonMarketAppsEnabled;
    }

    public boolean isUsbDebuggingEnabled() {
        return usbDebuggingEnabled;
    }

    public boolean isNfcEnabled() {
        return nfcEnabled;
    }

    public ArrayList<Peripheral> getPeripherals() {
        return peripherals;
    }

    public String getWifiSecurityLevel() {
        return wifiSecurityLevel;
    }
}
