/*
 * Checks that a compliance report asked for twice reaches the callback on the main thread both
 * times, while the stub server gets a single request. The second report must carry the same risk
 * score and number of checks as the first. TestSupport.drain waits for the queued work before
 * anything is counted.
 */
package com.tormetia.manage.api.compliance;

import static org.junit.Assert.*;

import android.os.Looper;
import com.tormetia.TestSupport;
import com.tormetia.aem.data.model.ComplianceReport;
import com.tormetia.appregistration.model.Device;
import com.tormetia.manage.api.MokiManage;
import com.tormetia.stubs.ManagementServer;
import java.util.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

@RunWith(RobolectricTestRunner.class)
public class ComplianceManagerTest {
	@Test
	public void reportReachesTheMainThreadPostedOnceThenFromStore() throws Exception {
		TestSupport.reset();
		ManagementServer server = ManagementServer.start(ManagementServer.DEFAULT_PORT);
		Device.sharedInstance(RuntimeEnvironment.getApplication()).setTenantHandle("acme");
		final List<ComplianceReport> got = new ArrayList<>();
		MokiManage.IComplianceReportCallback callback = new MokiManage.IComplianceReportCallback() {
			public void reportReceived(ComplianceReport report) {
				// Fails the test if the callback runs anywhere but the main thread.
				assertSame(Looper.getMainLooper(), Looper.myLooper());
				got.add(report);
			}
		};
		try {
			ComplianceManager.getComplianceReport(callback, RuntimeEnvironment.getApplication());
			TestSupport.drain();
			ComplianceManager.getComplianceReport(callback, RuntimeEnvironment.getApplication());
			TestSupport.drain();
			// One request for both calls, so the second report must come without the server.
			assertEquals(1, server.received("/apps/complianceReport").size());
		} finally {
			server.stop();
		}
		assertFalse(got.get(0).getComplianceChecks().isEmpty());
		// A tolerance of zero: the second risk score must match the first exactly.
		assertEquals(got.get(0).getRiskScore(), got.get(1).getRiskScore(), 0);
		assertEquals(got.get(0).getComplianceChecks().size(), got.get(1).getComplianceChecks().size());
	}
}
