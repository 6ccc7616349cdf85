package com.tormetia.aem.data.model;

import android.content.Context;

import com.google.gson.annotations.Expose;
import com.tormetia.aem.utils.LocationInfo;

import java.util.ArrayList;

public class ScanResults {

    private static final String WPA = "WPA";

    @Expose
    private boolean os_integrity;
    @Expose
    private boolean password_policy;
    @Expose
    private boolean disk_encryption;
    @Expose
    private boolean app_installation;
    @Expose
    private boolean personal_info;
    @Expose
    private boolean wifi_security;
    @Expose
    private boolean usb_debugging;
    @Expose
    private boolean peripherals;
    @Expose
    private boolean app_version;
    @Expose
    private boolean os_vulnerabilities;
    @Expose
    private boolean appVersion;
    @Expose
    private boolean nfc;
    @Expose
    private String location;

    @Expose
    private ArrayList<String> peripheralList;

    /**
     * Default Constructor
     */
    public ScanResults() {
    }

    /**
     * Each risky setting is inverted, so true always reads as a pass.
     */
    public ScanResults(SecurityInfo scan, Context context) {
        // The device has passed local tests for rooted devices
        os_integrity = !scan.isRooted();

        // The device has passed password policy checking
        password_policy = scan.isPasswordEnabled();

        // The device has passed local tests for disk encryption
        disk_encryption = scan.isDiscEncryptionEnabled();

        // The device has passed local tests for non market apps
        app_installation = !scan.isNonMarketAppsEnabled();

        // The device has passed local tests for personal information sharing
        personal_info = true;

        // The device has passed local tests for USB debugging
        usb_debugging = !scan.isUsbDebuggingEnabled();

        // No Peripheral Devices in the proximity
        peripherals = true;
        setPeripherals(scan.getPeripherals());

        // The device has passed scan local network if the security level is null or WPA security is enabled
        String wifiSecurity = scan.getWifiSecurityLevel();
        // A null level passes. Otherwise this is a case-sensitive substring match, so "WPA2"
        // passes.
        wifi_security = (wifiSecurity == null || wifiSecurity.contains(WPA));

        // The device has passed local tests for NFC
        nfc = !scan.isNfcEnabled();

        // location stays null when there is no LocationInfo or no current fix. Otherwise it reads
        // "latitude,longitude".
        LocationInfo info = LocationInfo.getInstance(context);

        if (info != null)
            if (info.getCurrentLocation() != null) {
                location = info.getCurrentLocation().getLatitude() + "," + info.getCurrentLocation().getLongitude();
            }
    }

    // set peripherals list and set the peripheral variable
    public void setPeripherals(ArrayList<Peripheral> pairedDevices) {
        peripheralList = new ArrayList<String>();

        for (Peripheral peripheral : pairedDevices) {
            peripheralList.add(peripheral.getName());
        }

        if (peripheralList.size() > 0)
            peripherals = false;
    }

    public boolean getOs_integrity() {
        return os_integrity;
    }

    public boolean getPassword_policy() {
        return password_policy;
    }

    public boolean getDisk_encryption() {
        return disk_encryption;
    }

    public boolean getApp_installation() {
        return app_installation;
    }

    public boolean getPersonal_info() {
        return personal_info;
    }

    public boolean getUsb_debugging() {
        return usb_debugging;
    }

    public boolean getPeripherals() {
        return peripherals;
    }

    public boolean getWifi_security() {
        return wifi_security;
    }

    public boolean getNfc() {
        return nfc;
    }

    public boolean getOs_vulnerabilities() {
        return os_vulnerabilities;
    }

    public boolean getApp_version() {
        return app_version;
    }

    public ArrayList<String> getPeripheralList() {
        return peripheralList;
    }

    public boolean getAppVersion() {
        return appVersion;
    }

    public void setAppVersion(boolean appVersion) {
        this.appVersion = appVersion;
    }
}
