/*
 * Checks the AEM data model. Log builds a device status from shadowed system services, and that
 * status survives a LogDataAccess save and load intact. The file also covers the Schedule
 * singleton reloading from storage, heartbeat rows being listed and deleted, ScanResults flags
 * derived from SecurityInfo, and TestCase equality.
 */
package com.tormetia.aem.data.model;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;

import com.google.gson.Gson;
import com.tormetia.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DataModelTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void logCollectedFromDeviceReadsBackWhole() {
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = new ArrayList<>();
        // Two fake processes; the status is expected to list them in this order.
        for (String name : new String[]{"com.tormetia.sdk", "com.android.phone"}) {
            processes.add(new ActivityManager.RunningAppProcessInfo(name, 1, null));
        }
        shadowOf(am).setProcesses(processes);
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // 4000 total and 1000 available, so the expected used memory is 4000 − 1000 = 3000.
        memory.totalMem = 4000;
        memory.availMem = 1000;
        shadowOf(am).setMemoryInfo(memory);
        // Registers 100 blocks, 40 free and 30 available. The expected values are 100 × 4096 for
        // total and 30 × 4096 for free, so free space follows the available block count.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100, 40, 30);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(1.5);
        fix.setLongitude(-2.5);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        // This Log is built before the battery broadcast exists, so its battery status is null
        // while its process list still has both entries.
        Log noBattery = new Log(app);
        // Level 30 out of scale 60 is expected to give a battery level of 50.0 with the text
        // "Charging".
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 30)
                .putExtra(BatteryManager.EXTRA_SCALE, 60).putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));

        Log log = new Log(app);
        Log.DeviceStatus status = log.getDeviceStatus();
        assertNull(noBattery.getDeviceStatus().getBatteryStatus());
        assertEquals(2, noBattery.getDeviceStatus().getKnownProcesses().length);
        assertEquals(50.0, status.getBatteryLevel(), 0);
        assertEquals("Charging", status.getBatteryStatus());
        assertArrayEquals(new String[]{"com.tormetia.sdk", "com.android.phone"}, status.getKnownProcesses());
        assertEquals(Arrays.asList(4000L, 1000L, 3000L, 100L * 4096, 30L * 4096), Arrays.asList(status.getMemory().getTotal(),
                status.getMemory().getFree(), status.getMemory().getUsed(), status.getStorage().getTotal(), status.getStorage().getFree()));
        // The location is expected as "latitude,longitude", here "1.5,-2.5", with reachability
        // "Cellular" and app version "1.0".
        assertEquals(Arrays.asList("Cellular", "1.5,-2.5", Build.VERSION.RELEASE, "1.0"), Arrays.asList(status.getReachabilityStatus(),
                status.getLocation(), status.getOSVersion(), status.getAppVersion()));

        LogDataAccess access = new LogDataAccess(app);
        access.open();
        access.save(log);
        List<Log> logs = access.findAll();
        access.close();
        assertEquals(1, logs.size());
        Log.DeviceStatus back = logs.get(0).getDeviceStatus();
        // Saving assigns database ids, so they are zeroed before the Gson comparison; an equal
        // JSON then shows that every other field came back unchanged.
        back.setId(0);
        back.getMemory().setId(0);
        back.getStorage().setId(0);
        assertEquals(new Gson().toJson(status), new Gson().toJson(back));
    }

    @Test
    public void scheduleSingletonSavedAndLoadedAgain() throws Exception {
        Schedule schedule = Schedule.getInstance(app);
        schedule.setLastLogTime(11);
        // The object is saved twice, and findAll later finds only one row, so the second save
        // updates the first row instead of adding one.
        schedule.save();
        schedule.setLastHeartBeatTime(22);
        schedule.setLastStatsPushTime(33);
        schedule.setLastlogsPushTime(44);
        schedule.save();
        // Clearing the cached singleton makes the next getInstance load from storage, which
        // assertNotSame confirms.
        TestSupport.reset();

        Schedule loaded = Schedule.getInstance(app);
        assertNotSame(schedule, loaded);
        assertEquals(Arrays.asList(schedule.getId(), 11L, 22L, 33L, 44L), Arrays.asList(loaded.getId(), loaded.getLastLogTime(),
                loaded.getLastHeartBeatTime(), loaded.getLastStatsPushTime(), loaded.getLastlogsPushTime()));
        ScheduleDataAccess access = new ScheduleDataAccess(app);
        access.open();
        assertEquals(1, access.findAll().size());
        access.close();
    }

    @Test
    public void heartBeatsSavedListedAndDeleted() {
        HeartBeatDataAccess access = new HeartBeatDataAccess(app);
        access.open();
        // Duplicate statuses are kept and listed in the order they were inserted.
        access.save("startup");
        access.save("idle");
        access.save("idle");
        assertEquals(Arrays.asList("startup", "idle", "idle"), access.findAll());
        access.deleteAll();
        assertEquals(Collections.emptyList(), access.findAll());
        access.close();
    }

    @Test
    public void scanResultsFromSecurityInfo() {
        // The two SecurityInfo values differ in every boolean argument, in their peripherals and
        // in their Wi-Fi type. The expected flags are all false for the first and all true for the
        // second.
        SecurityInfo risky = new SecurityInfo(true, false, false, true, true, true,
                new ArrayList<>(Arrays.asList(new Peripheral("Headset"), new Peripheral("Watch"))), "WEP");
        SecurityInfo safe = new SecurityInfo(false, true, true, false, false, false, new ArrayList<Peripheral>(), "WPA2-PSK");
        assertEquals(Collections.nCopies(8, false), flags(risky));
        assertEquals(Collections.nCopies(8, true), flags(safe));
        ScanResults results = new ScanResults(risky, app);
        assertEquals(Arrays.asList("Headset", "Watch"), results.getPeripheralList());
        // With a null Wi-Fi type and the otherwise "safe" arguments, wifi_security is still true.
        assertTrue(new ScanResults(new SecurityInfo(false, true, true, false, false, false, new ArrayList<Peripheral>(), null), app).getWifi_security());
    }

    @Test
    public void testCasesWithOneKeyDifferByStatus() {
        TestCase passed = new TestCase(), failed = new TestCase();
        failed.setStatus("FAIL");
        // A default TestCase and one set to "FAIL" must not be equal.
        assertNotEquals(passed, failed);
    }

    /**
     * Reads the eight flags in a fixed order so that a whole scan can be compared with a single
     * list.
     */
    private List<Boolean> flags(SecurityInfo scan) {
        ScanResults r = new ScanResults(scan, app);
        return Arrays.asList(r.getOs_integrity(), r.getPassword_policy(), r.getDisk_encryption(), r.getApp_installation(),
                r.getUsb_debugging(), r.getNfc(), r.getPeripherals(), r.getWifi_security());
    }
}
