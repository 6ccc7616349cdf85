/*
 * Checks that a screenshot of an activity's window reaches the stub management server as PNG
 * bytes, is reported as COMPLETED, and leaves no file on external storage. The test sets a tenant
 * handle, captures the window, and drains queued work before it reads what the server received.
 */
package com.tormetia.aem.utils;

import static org.junit.Assert.*;

import android.app.Activity;
import android.os.Environment;
import com.tormetia.TestSupport;
import com.tormetia.appregistration.model.Device;
import com.tormetia.stubs.ManagementServer;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ScreenShotUtilTest {
	@Test
	public void windowIsUploadedAsPngAndReported() throws Exception {
		TestSupport.reset();
		ManagementServer server = ManagementServer.start(ManagementServer.DEFAULT_PORT);
		Device.sharedInstance(RuntimeEnvironment.getApplication()).setTenantHandle("acme");
		try {
			Activity activity = Robolectric.setupActivity(Activity.class);
			ScreenShotUtil.takeScreenShot(activity.getWindow(), activity);
			TestSupport.drain();
			byte[] png = server.uploads().values().iterator().next();
			// A PNG stream starts with byte 0x89 and then the ASCII letters PNG, so bytes 1 to 3
			// identify the format.
			assertEquals("PNG", new String(png, 1, 3, "US-ASCII"));
			assertEquals("COMPLETED", server.received("/apps/reportAppScreenshotsStatus").get(0).get("status"));
			assertFalse(new File(Environment.getExternalStorageDirectory(), "MokiMDM/shot.png").exists());
		} finally {
			// Stopping the server in finally frees its port even when an assertion fails.
			server.stop();
		}
	}
}
