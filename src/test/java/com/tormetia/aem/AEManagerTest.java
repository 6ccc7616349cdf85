/*
 * Runs AEManager.run and AEManager.updateStatus under Robolectric against a local
 * ManagementServer. Each test first clears the SDK's shared instances and binds the server on its
 * default port, then stops the server afterwards. TestSupport.drain lets the queued work finish
 * before the test checks the saved start time, the posted bodies and the alarms.
 */
package com.tormetia.aem;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.ContextWrapper;
import android.content.res.AssetManager;
import com.tormetia.TestSupport;
import com.tormetia.appregistration.model.Device;
import com.tormetia.stubs.ManagementServer;
import java.io.*;
import java.util.*;
import java.util.zip.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class AEManagerTest {
	Application app = RuntimeEnvironment.getApplication();
	/**
	 * The shadow records every alarm set through the application's AlarmManager, so the tests can
	 * count scheduled alarms.
	 */
	ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
	ManagementServer server;

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
		// Stopping in tearDown frees the default port so the next test can bind it again.
		server = ManagementServer.start(ManagementServer.DEFAULT_PORT);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void startupSavesStartTimeSendsHeartbeatAndSetsFourAlarms() throws Exception {
		AEManager.run(app, "acme", "d1", false);
		TestSupport.drain();
		assertTrue(Device.sharedInstance(app).getLastStartTime() > 0);
		Map<String, Object> heartbeat = server.received("/apps/heartbeat").get(0);
		assertEquals("startup", heartbeat.get("status"));
		assertEquals("d1", heartbeat.get("deviceId"));
		assertTrue(heartbeat.get("log") instanceof Map);
		// A normal start leaves exactly four alarms scheduled.
		assertEquals(4, alarms.getScheduledAlarms().size());
	}

	@Test
	public void disableAemAssetLeavesOnlyTheStartTime() throws Exception {
		// Writes a zip that holds only assets/disable_aem and loads it as an asset path. The
		// wrapper context then returns those assets to run while forwarding everything else to the
		// application.
		File apk = File.createTempFile("disabled", ".apk");
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk));
		zip.putNextEntry(new ZipEntry("assets/disable_aem"));
		zip.close();
		final AssetManager assets = new AssetManager();
		assets.addAssetPath(apk.getPath());
		AEManager.run(new ContextWrapper(app) {
			public AssetManager getAssets() {
				return assets;
			}
		}, "acme", "d1", true);
		TestSupport.drain();
		assertTrue(Device.sharedInstance(app).getLastStartTime() > 0);
		// With that asset present, no heartbeat is posted and no alarm is set, yet the start time
		// is still saved.
		assertTrue(server.received("/apps/heartbeat").isEmpty());
		assertTrue(alarms.getScheduledAlarms().isEmpty());
	}

	@Test
	public void updateStatusPostsTheDeviceStatus() throws Exception {
		AEManager.updateStatus(app, "acme", "d1");
		TestSupport.drain();
		assertTrue(server.received("/apps/status").get(0).get("log") instanceof Map);
	}
}
