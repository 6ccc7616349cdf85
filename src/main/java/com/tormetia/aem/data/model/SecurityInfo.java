/*
 * Captures a snapshot of device security settings and exposes it as read-only values. scan queries
 * the platform services, collects paired Bluetooth device names and the security capabilities of
 * the connected Wi-Fi network, and passes everything to the constructor; ScanResults then turns
 * these values into pass or fail flags. The Expose marks make the fields visible to Gson
 * serializers that only include exposed fields.
 */
package com.tormetia.aem.data.model;

import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.nfc.NfcAdapter;
import android.provider.Settings;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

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
     * Capabilities string from the scan result of the connected network, or null when there is no
     * connection or no scan result matches.
     */
    @Expose
    private String wifiSecurityLevel;

    @Expose
    ArrayList<Peripheral> peripherals;


    /**
     * Argument order matters: passwordEnabled comes third and nonMarketApp fourth, which scan
     * follows when it passes the screen lock result.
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

    /**
     * Scans the device now.
     */
    public static SecurityInfo scan(Context context) {
        // Rooted comes from Log.hasSuBinary, and the secure keyguard result becomes the password
        // flag.
        boolean rooted = Log.hasSuBinary();
        DevicePolicyManager policyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        // Any status at or above ENCRYPTION_STATUS_ACTIVE counts as encrypted, which also covers
        // the later active variants with larger constants.
        boolean encrypted = policyManager.getStorageEncryptionStatus() >= DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE;
        boolean screenLock = ((KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE)).isKeyguardSecure();
        // A missing setting reads as 0 and so counts as disabled.
        boolean nonMarketApps = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.INSTALL_NON_MARKET_APPS, 0) == 1;
        boolean usbDebugging = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.ADB_ENABLED, 0) == 1;
        // getDefaultAdapter returns null on devices without NFC, which the final check treats as
        // disabled.
        NfcAdapter nfc = NfcAdapter.getDefaultAdapter(context);

        ArrayList<Peripheral> peripherals = new ArrayList<Peripheral>();
        // With no Bluetooth adapter or no paired set, the list stays empty rather than null.
        BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
        Set<BluetoothDevice> paired = bluetooth == null ? null : bluetooth.getBondedDevices();
        if (paired != null) {
            for (BluetoothDevice device : paired) {
                peripherals.add(new Peripheral(device.getName()));
            }
        }

        String wifiSecurity = null;
        WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo connection = wifi == null ? null : wifi.getConnectionInfo();
        // Scan results are fetched only when connection info exists, so connection is non-null
        // inside the loop.
        List<ScanResult> networks = connection == null ? null : wifi.getScanResults();
        if (networks != null) {
            for (ScanResult network : networks) {
                // The network whose BSSID matches the connected one supplies the security string;
                // if several match, the last one wins, and if none match the value stays null.
                if (network.BSSID != null && network.BSSID.equals(connection.getBSSID())) {
                    wifiSecurity = network.capabilities;
                }
            }
        }
        return new SecurityInfo(rooted, encrypted, screenLock, nonMarketApps, usbDebugging,
                nfc != null && nfc.isEnabled(), peripherals, wifiSecurity);
    }
}
