/*
 * Exercises AEMHttpService against a local ManagementServer: heartbeats and their redelivery after
 * a failed send, the Android scan messages, posting and storing the compliance report, a report
 * built from shadowed device settings, and the upload-slot flow. setUp saves a device with tenant
 * "acme" and records its id, which the server bodies are later compared against.
 */
package com.tormetia.aem.http;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;

import com.tormetia.TestSupport;
import com.tormetia.aem.data.model.ComplianceReport;
import com.tormetia.aem.data.model.Log;
import com.tormetia.aem.data.model.ServiceResponse;
import com.tormetia.aem.utils.TestCaseUtil;
import com.tormetia.appregistration.model.Device;
import com.tormetia.appregistration.util.Preferences;
import com.tormetia.stubs.ManagementServer;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class AEMHttpServiceTest {
    private ManagementServer server;
    private Application app;
    private String id;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        server = ManagementServer.start(ManagementServer.DEFAULT_PORT);
        app = RuntimeEnvironment.getApplication();
        Device device = Device.sharedInstance(app);
        device.setTenantHandle("acme");
        device.save();
        id = device.deviceId(app);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void heartBeat(String status) throws Exception {
        // Each call builds a fresh Log, so every heartbeat carries a current device status.
        AEMHttpService.runHeartBeatWithStatus(status, "acme", id, app, new Log(app));
    }

    @Test
    public void heartbeatArrivesWithStatusAndLog() throws Exception {
        heartBeat("startup");
        Map<String, Object> beat = server.received("/apps/heartbeat").get(0);
        assertEquals("startup", beat.get("status"));
        assertEquals(id, beat.get("deviceId"));
        assertTrue(((Map<?, ?>) beat.get("log")).containsKey("deviceStatus"));
    }

    @Test
    public void heartbeatSentWhileServerDownIsDeliveredWithTheNextOnce() throws Exception {
        // With the server down, the send throws IOException. The later sends must still deliver
        // the "crash" beat exactly once, ahead of "idle", giving three beats in the order crash,
        // idle, startup.
        server.stop();
        try {
            heartBeat("crash");
            fail();
        } catch (IOException expected) {
        }
        server = ManagementServer.start(ManagementServer.DEFAULT_PORT);
        heartBeat("idle");
        heartBeat("startup");
        List<Map<String, Object>> beats = server.received("/apps/heartbeat");
        assertEquals(3, beats.size());
        assertEquals("crash", beats.get(0).get("status"));
        assertEquals("idle", beats.get(1).get("status"));
        assertEquals("startup", beats.get(2).get("status"));
    }

    @Test
    public void androidChecksAreSavedToScanMessages() throws Exception {
        TestCaseUtil.initScanMessages(app);
        JSONArray items = new JSONObject(TestCaseUtil.getScanMessages(app)).getJSONArray("Items");
        // Six scan items are saved, and none of them mentions IOS.
        assertEquals(6, items.length());
        assertFalse(items.toString().contains("IOS"));
    }

    @Test
    public void complianceReportIsPostedReturnedAndStored() throws Exception {
        ComplianceReport report = AEMHttpService.postComplianceReports(app);
        assertEquals(id, report.getDevice());
        // The report carries six checks, the same count as the scan items above.
        assertEquals(6, report.getComplianceChecks().size());
        assertEquals("acme", server.received("/apps/complianceReport").get(0).get("tenantHandle"));
        // The returned report is also stored as JSON in preferences, and its id matches.
        String stored = Preferences.getMokiManagePreferences(app).getString("lastComplianceReport", null);
        assertEquals(report.getId(), new JSONObject(stored).getString("id"));
    }

    @Test
    public void complianceReportFollowsTheDeviceScan() throws Exception {
        // A secure keyguard is expected to pass password_policy, while ADB enabled fails
        // usb_debugging. The bonded "Headset" fills the peripheral variable, and an open "[ESS]"
        // network whose BSSID matches the connection fails wifi_security, so the whole report is
        // not compliant.
        shadowOf(app.getSystemService(KeyguardManager.class)).setIsKeyguardSecure(true);
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.ADB_ENABLED, 1);
        BluetoothDevice headset = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(headset).setName("Headset");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(headset));
        WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
        shadowOf(wifiInfo).setBSSID("aa:bb:cc:dd:ee:ff");
        ScanResult network = new ScanResult();
        network.BSSID = "aa:bb:cc:dd:ee:ff";
        network.capabilities = "[ESS]";
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setConnectionInfo(wifiInfo);
        shadowOf(wifi).setScanResults(Collections.singletonList(network));

        ComplianceReport report = AEMHttpService.postComplianceReports(app);
        JSONObject checks = new JSONObject();
        // Flattens the posted checks into a map from key to the "compliant" flag, or to the
        // variables text when a check has variables.
        for (Object check : (List<?>) ((Map<?, ?>) server.received("/apps/complianceReport").get(0).get("report")).get("complianceChecks")) {
            Map<?, ?> c = (Map<?, ?>) check;
            checks.put((String) c.get("key"), c.get("variables") == null ? c.get("compliant") : c.get("variables").toString());
        }
        assertEquals(true, checks.get("password_policy"));
        assertEquals(false, checks.get("usb_debugging"));
        assertEquals(false, checks.get("wifi_security"));
        assertEquals("[$peripheral_list$=Headset]", checks.get("peripherals"));
        assertFalse(report.isCompliant());
    }

    @Test
    public void bytesAreUploadedToTheirSlotAndReported() throws Exception {
        // Asks for one upload slot for "shot.png" and keeps the URL and auth that come back.
        ServiceResponse.UploadData slot = AEMHttpService.requestGoogleCloudStorageUrls("acme", id,
                new String[]{"shot.png"}, "/apps/requestScreenshotUploadURLS", app).getUploadData().get(0);
        byte[] png = {1, 2, 3};
        // A wrong auth value makes the upload return false; the right one stores the bytes under
        // the file name.
        assertFalse(AEMHttpService.uploadToGoogleCloudStorage(slot.getUrl(), "wrong", png));
        assertTrue(AEMHttpService.uploadToGoogleCloudStorage(slot.getUrl(), slot.getAuth(), png));
        assertArrayEquals(png, server.uploads().get("shot.png"));
        assertTrue(AEMHttpService.reportUploadStatusFor("acme", id, "COMPLETED", "shot.png", "/apps/reportAppScreenshotsStatus", app));
        assertEquals("COMPLETED", server.received("/apps/reportAppScreenshotsStatus").get(0).get("status"));
        // Reporting for an unknown tenant "nobody" returns false.
        assertFalse(AEMHttpService.reportUploadStatusFor("nobody", id, "FAILED", "shot.png", "/apps/reportAppScreenshotsStatus", app));
    }
}
