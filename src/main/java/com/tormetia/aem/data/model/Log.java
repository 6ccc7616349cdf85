/*
 * Collects one snapshot of device status into a nested DeviceStatus and keeps it with a row id.
 * The Context constructor works in a fixed order: it first sets the fields that cannot fail (time
 * stamp, OS release, both uptimes) and empty memory, storage and process holders. It then runs
 * separate try blocks for battery, Wi-Fi, interface addresses, processes, memory, storage,
 * reachability, location, app version, processor load and the su check. A failing block only logs
 * a warning through failed, so a partial snapshot is still produced. DeviceStatus, MemoryStats and
 * Storage are inner (non-static) classes, so each needs an enclosing instance, as in status.new
 * MemoryStats().
 */
package com.tormetia.aem.data.model;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.os.SystemClock;

import com.tormetia.aem.utils.LocationInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;

/**
 * One snapshot of the device's status. Log(Context) collects it from the device now; LogDataAccess
 * stores and reads it back.
 */
public class Log {
    private long id;
    private DeviceStatus deviceStatus;

    /**
     * Leaves deviceStatus null and id at 0 until their setters are called.
     */
    public Log() {
    }

    /**
     * Each part is read on its own: a part that fails is logged and left at its default.
     */
    public Log(Context context) {
        // Memory, storage and the process list get empty holders before any try block. The memory
        // and storage blocks can then call getMemory() and getStorage() without a null check, and
        // a failed process read leaves an empty array rather than null.
        DeviceStatus status = deviceStatus = new DeviceStatus();
        status.setMemory(status.new MemoryStats());
        status.setStorage(status.new Storage());
        status.setKnownProcesses(new String[0]);
        // The time stamp is epoch milliseconds written as decimal text.
        status.setTimeStamp(String.valueOf(System.currentTimeMillis()));
        status.setOSVersion(Build.VERSION.RELEASE);
        // elapsedRealtime counts time spent in deep sleep and uptimeMillis does not, so after a
        // long sleep uptime can exceed deviceUptime by hours.
        status.setUptime(SystemClock.elapsedRealtime());
        status.setDeviceUptime(SystemClock.uptimeMillis());
        // Fetched once and shared by the process block and the memory block below.
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        try {
            // A null receiver returns the last sticky ACTION_BATTERY_CHANGED broadcast without
            // registering anything, so nothing needs unregistering.
            Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            // Level and scale read as -1 when missing, and only a usable pair sets the level. For
            // example, level 45 of scale 50 gives 90.0; otherwise batteryLevel stays 0.0.
            if (level >= 0 && scale > 0) {
                status.setBatteryLevel(level * 100.0 / scale);
            }
            // A missing status extra reads as 0, which batteryStatus maps to "Unknown".
            status.setBatteryStatus(batteryStatus(battery.getIntExtra(BatteryManager.EXTRA_STATUS, 0)));
        } catch (Exception e) {
            failed("battery", e);
        }
        try {
            WifiInfo wifi = ((WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).getConnectionInfo();
            // SSID and MAC are stored exactly as the platform returns them; an SSID that decodes
            // as UTF-8 comes wrapped in double quotes.
            status.setSSID(wifi.getSSID());
            status.setWiFiMAC(wifi.getMacAddress());
            // calculateSignalLevel with 5 levels maps the RSSI to a level from 0 through 4.
            status.setWifiSignalStrength(WifiManager.calculateSignalLevel(wifi.getRssi(), 5));
            // getIpAddress packs the IPv4 address with its first octet in the lowest byte, so the
            // bytes are printed from low to high. For example, 0x0100A8C0 gives 192.168.0.1. A
            // value of 0 means no address and leaves the field for the interface scan below.
            int ip = wifi.getIpAddress();
            if (ip != 0) {
                // The top octet uses >>> so that an octet of 128 or more is not sign-extended into
                // a negative number; the lower octets are masked with 0xff instead.
                status.setWiFiIPAddress((ip & 0xff) + "." + (ip >> 8 & 0xff) + "." + (ip >> 16 & 0xff) + "." + (ip >>> 24));
            }
        } catch (Exception e) {
            failed("wifi", e);
        }
        // Runs after the Wi-Fi block, so an address from WifiInfo wins. This scan only fills
        // whichever of the Wi-Fi and cell addresses is still null, each with the first match
        // found.
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    // Loopback interfaces and non-IPv4 addresses are skipped.
                    if (networkInterface.isLoopback() || !(address instanceof Inet4Address)) {
                        continue;
                    }
                    // Interfaces whose names start with wlan count as Wi-Fi; any other
                    // non-loopback interface with an IPv4 address is taken as the cell address.
                    if (networkInterface.getName().startsWith("wlan")) {
                        if (status.getWiFiIPAddress() == null) {
                            status.setWiFiIPAddress(address.getHostAddress());
                        }
                    } else if (status.getCellIPAddress() == null) {
                        status.setCellIPAddress(address.getHostAddress());
                    }
                }
            }
        } catch (Exception e) {
            failed("IP addresses", e);
        }
        try {
            // If the platform returns a null list, size() throws and the catch keeps the empty
            // array set above.
            List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
            String[] names = new String[processes.size()];
            for (int i = 0; i < names.length; i++) {
                names[i] = processes.get(i).processName;
            }
            status.setKnownProcesses(names);
        } catch (Exception e) {
            failed("processes", e);
        }
        try {
            // Values are in bytes and used is derived. For example, 4,000,000,000 total and
            // 1,500,000,000 available give 2,500,000,000 used.
            ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
            activityManager.getMemoryInfo(memoryInfo);
            status.getMemory().setTotal(memoryInfo.totalMem);
            status.getMemory().setFree(memoryInfo.availMem);
            status.getMemory().setUsed(memoryInfo.totalMem - memoryInfo.availMem);
        } catch (Exception e) {
            failed("memory", e);
        }
        try {
            // Measures the data partition. The casts to long happen before the multiplication, so
            // 8,000,000 blocks of 4096 bytes give 32,768,000,000 instead of an overflowed int.
            StatFs statFs = new StatFs(Environment.getDataDirectory().getPath());
            status.getStorage().setTotal((long) statFs.getBlockCount() * statFs.getBlockSize());
            status.getStorage().setFree((long) statFs.getAvailableBlocks() * statFs.getBlockSize());
        } catch (Exception e) {
            failed("storage", e);
        }
        try {
            // No active network, or one that is not connected, gives "NotReachable". A connected
            // Wi-Fi network gives "WiFi", and any other connected type gives "Cellular".
            NetworkInfo network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
            status.setReachabilityStatus(network == null || !network.isConnected() ? "NotReachable"
                    : network.getType() == ConnectivityManager.TYPE_WIFI ? "WiFi" : "Cellular");
        } catch (Exception e) {
            failed("reachability", e);
        }
        try {
            // A null location leaves the field null; otherwise it becomes "latitude,longitude",
            // for example "52.5,13.4".
            Location location = LocationInfo.getInstance(context).getCurrentLocation();
            if (location != null) {
                status.setLocation(location.getLatitude() + "," + location.getLongitude());
            }
        } catch (Exception e) {
            failed("location", e);
        }
        try {
            // Reads the versionName of this app's own package; the flag 0 asks for no extra
            // package data.
            status.setAppVersion(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
        } catch (Exception e) {
            failed("app version", e);
        }
        try {
            // Only the first space-separated field is used: for "0.52 0.58 0.59 1/512 1234" the
            // load is 0.52. An empty file makes readLine return null, and the exception that
            // follows lands in the catch. The inner finally closes the reader whether or not
            // parsing succeeds.
            BufferedReader reader = new BufferedReader(new FileReader("/proc/loadavg"));
            try {
                status.setProcessorLoad(Float.parseFloat(reader.readLine().split(" ")[0]));
            } finally {
                reader.close();
            }
        } catch (Exception e) {
            failed("processor load", e);
        }
        try {
            // Stored as the text "true" or "false".
            status.setJailBroken(String.valueOf(hasSuBinary()));
        } catch (Exception e) {
            failed("root state", e);
        }
    }

    /**
     * Maps the BatteryManager status codes to text. Any other code, including the 0 read for a
     * missing extra, gives "Unknown".
     */
    private static String batteryStatus(int status) {
        switch (status) {
            case BatteryManager.BATTERY_STATUS_CHARGING:
                return "Charging";
            case BatteryManager.BATTERY_STATUS_DISCHARGING:
                return "Discharging";
            case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
                return "NotCharging";
            case BatteryManager.BATTERY_STATUS_FULL:
                return "Full";
            default:
                return "Unknown";
        }
    }

    /**
     * Returns true as soon as a file named su exists in any of the listed folders, and false if
     * none has one. It is package-private rather than private, so other classes in this package
     * can call it.
     */
    static boolean hasSuBinary() {
        for (String folder : new String[]{"/system/bin/", "/system/xbin/", "/sbin/", "/system/sd/xbin/",
                "/data/local/xbin/", "/data/local/bin/", "/data/local/"}) {
            if (new File(folder + "su").exists()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Uses the full android.util.Log name because the simple name Log refers to this class. The
     * part name and the exception are written as a warning with the tag "Log".
     */
    private static void failed(String part, Exception e) {
        android.util.Log.w("Log", "could not read the " + part, e);
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public DeviceStatus getDeviceStatus() {
        return deviceStatus;
    }

    public void setDeviceStatus(DeviceStatus deviceStatus) {
        this.deviceStatus = deviceStatus;
    }

    /**
     * Inner class, so it can only be created through a Log instance, as the constructor does.
     */
    public class DeviceStatus {
        private long id;
        /**
         * Percent from 0 to 100; stays 0.0 when the battery could not be read.
         */
        private double batteryLevel;
        private String batteryStatus;
        private String cellIPAddress;
        private String[] knownProcesses;
        /**
         * First load-average figure from /proc/loadavg; stays 0 when unreadable.
         */
        private float processorLoad;
        private float deviceUptime;
        private String wiFiIPAddress;
        private String wiFiMAC;
        private float cellSignalStrength;
        /**
         * Wi-Fi signal level from 0 to 4, not a raw RSSI.
         */
        private float wifiSignalStrength;
        /**
         * Holds "NotReachable", "WiFi" or "Cellular" once the reachability block has run.
         */
        private String reachabilityStatus;
        private String timeStamp;
        /**
         * Holds the text "true" or "false" from the su check, or null if that check threw.
         */
        private String jailBroken;
        private String SSID;
        private String location;
        private String crash;
        private long uptime;
        private String OSVersion;
        private String appVersion;
        private MemoryStats memory;
        private Storage storage;

        public long getId() {
            return id;
        }

        public void setId(long id) {
            this.id = id;
        }

        public double getBatteryLevel() {
            return batteryLevel;
        }

        public void setBatteryLevel(double batteryLevel) {
            this.batteryLevel = batteryLevel;
        }

        public String getBatteryStatus() {
            return batteryStatus;
        }

        public void setBatteryStatus(String batteryStatus) {
            this.batteryStatus = batteryStatus;
        }

        public String getCellIPAddress() {
            return cellIPAddress;
        }

        public void setCellIPAddress(String cellIPAddress) {
            this.cellIPAddress = cellIPAddress;
        }

        public String[] getKnownProcesses() {
            return knownProcesses;
        }

        public void setKnownProcesses(String[] knownProcesses) {
            this.knownProcesses = knownProcesses;
        }

        public float getProcessorLoad() {
            return processorLoad;
        }

        public void setProcessorLoad(float processorLoad) {
            this.processorLoad = processorLoad;
        }

        public float getDeviceUptime() {
            return deviceUptime;
        }

        public void setDeviceUptime(float deviceUptime) {
            this.deviceUptime = deviceUptime;
        }

        public String getWiFiIPAddress() {
            return wiFiIPAddress;
        }

        public void setWiFiIPAddress(String wiFiIPAddress) {
            this.wiFiIPAddress = wiFiIPAddress;
        }

        public String getWiFiMAC() {
            return wiFiMAC;
        }

        public void setWiFiMAC(String wiFiMAC) {
            this.wiFiMAC = wiFiMAC;
        }

        public float getCellSignalStrength() {
            return cellSignalStrength;
        }

        public void setCellSignalStrength(float cellSignalStrength) {
            this.cellSignalStrength = cellSignalStrength;
        }

        public float getWifiSignalStrength() {
            return wifiSignalStrength;
        }

        public void setWifiSignalStrength(float wifiSignalStrength) {
            this.wifiSignalStrength = wifiSignalStrength;
        }

        public String getReachabilityStatus() {
            return reachabilityStatus;
        }

        public void setReachabilityStatus(String reachabilityStatus) {
            this.reachabilityStatus = reachabilityStatus;
        }

        public String getTimeStamp() {
            return timeStamp;
        }

        public void setTimeStamp(String timeStamp) {
            this.timeStamp = timeStamp;
        }

        /**
         * Returns text, not a boolean: "true", "false" or null.
         */
        public String isJailBroken() {
            return jailBroken;
        }

        public void setJailBroken(String jailBroken) {
            this.jailBroken = jailBroken;
        }

        public String getSSID() {
            return SSID;
        }

        public void setSSID(String SSID) {
            this.SSID = SSID;
        }

        public String getLocation() {
            return location;
        }

        public void setLocation(String location) {
            this.location = location;
        }

        public String getCrash() {
            return crash;
        }

        public void setCrash(String crash) {
            this.crash = crash;
        }

        public long getUptime() {
            return uptime;
        }

        public void setUptime(long uptime) {
            this.uptime = uptime;
        }

        public String getOSVersion() {
            return OSVersion;
        }

        public void setOSVersion(String OSVersion) {
            this.OSVersion = OSVersion;
        }

        public String getAppVersion() {
            return appVersion;
        }

        public void setAppVersion(String appVersion) {
            this.appVersion = appVersion;
        }

        public MemoryStats getMemory() {
            return memory;
        }

        public void setMemory(MemoryStats memory) {
            this.memory = memory;
        }

        public Storage getStorage() {
            return storage;
        }

        public void setStorage(Storage storage) {
            this.storage = storage;
        }

        /**
         * Memory figures in bytes; used is total minus free as computed at collection time.
         */
        public class MemoryStats {
            private long id;
            private long total;
            private long free;
            private long used;

            public long getId() {
                return id;
            }

            public void setId(long id) {
                this.id = id;
            }

            public long getTotal() {
                return total;
            }

            public void setTotal(long total) {
                this.total = total;
            }

            public long getFree() {
                return free;
            }

            public void setFree(long free) {
                this.free = free;
            }

            public long getUsed() {
                return used;
            }

            public void setUsed(long used) {
                this.used = used;
            }
        }

        /**
         * Data partition sizes in bytes; free counts only the blocks available to apps.
         */
        public class Storage {
            private long id;
            private long total;
            private long free;

            public long getId() {
                return id;
            }

            public void setId(long id) {
                this.id = id;
            }

            public long getTotal() {
                return total;
            }

            public void setTotal(long total) {
                this.total = total;
            }

            public long getFree() {
                return free;
            }

            public void setFree(long free) {
                this.free = free;
            }
        }
    }
}
