package com.tormetia.aem.data.model;

import android.content.Context;

/**
 * One snapshot of the device's status. Log(Context) collects it from the device now; LogDataAccess
 * stores and reads it back.
 */
public class Log {
    private long id;
    private DeviceStatus deviceStatus;

    public Log() {
    }

    public Log(Context context) {
        deviceStatus = new DeviceStatus();
        deviceStatus.setMemory(deviceStatus.new MemoryStats());
        deviceStatus.setStorage(deviceStatus.new Storage());
        deviceStatus.setKnownProcesses(new String[0]);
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

    public class DeviceStatus {
        private long id;
        private double batteryLevel;
        private String batteryStatus;
        private String cellIPAddress;
        private String[] knownProcesses;
        private float processorLoad;
        private float deviceUptime;
        private String wiFiIPAddress;
        private String wiFiMAC;
        private float cellSignalStrength;
        private float wifiSignalStrength;
        private String reachabilityStatus;
        private String timeStamp;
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
