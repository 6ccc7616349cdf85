/*
 * Tests how TestCaseUtil turns a saved list of scan checks into Android test cases and a
 * compliance report, and how it guards the saved list. saveScanMessages stores the JSON,
 * getTestCaseArray reads it back, and buildReportJson pairs each saved case with a scan result
 * object. scanMessagesNeedsInit decides whether the file named scan_messages.json must be filled
 * again.
 */
package com.tormetia.aem.utils;

import static org.junit.Assert.*;

import android.app.Application;
import android.os.Build;

import com.tormetia.TestSupport;
import com.tormetia.aem.data.model.TestCase;
import com.tormetia.appregistration.util.FileIO;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TestCaseUtilTest {
    /**
     * Three checks written with single quotes, which org.json accepts: an Android check with
     * separate fail and pass texts and failScore, an IOS check, and an Android check with a single
     * message and score.
     */
    private static final String CHECKS = "[{'key':'os_integrity','platform':'ANDROID','title':'Root','failMessage':'Rooted',"
            + "'passMessage':'Not rooted','failScore':40,'scanMessage':'Checking root','moreInfo':'m','remedy':'r','failScan':true},"
            + "{'key':'nfc','platform':'IOS','title':'NFC','message':'n','score':1},"
            + "{'key':'peripherals','platform':'ANDROID','title':'Peripherals','message':'Paired devices','score':5}]";

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
    }

    @Test
    public void testCasesAndReportFromSavedScanMessages() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TestCaseUtil.saveScanMessages(app, CHECKS);

        List<TestCase> cases = TestCaseUtil.getTestCaseArray(app);
        // The IOS entry is dropped, so two of the three checks remain, in their saved order.
        assertEquals(2, cases.size());
        TestCase root = cases.get(0);
        TestCase peripherals = cases.get(1);
        assertEquals(Arrays.<Object>asList("os_integrity", "Root", "Rooted", "Not rooted", 40.0, "Checking root", "m", "r", true),
                Arrays.<Object>asList(root.getKey(), root.getScanTitle(), root.getFailedDescription(), root.getPassedDescription(),
                        root.getScore(), root.getScanMessage(), root.getMoreInfo(), root.getRemedy(), root.isFailScan()));
        // With only 'message' present, both descriptions take that text, and 'score' is read as
        // the double 5.0, just as failScore gives 40.0 above.
        assertEquals(Arrays.<Object>asList("peripherals", "Paired devices", "Paired devices", 5.0), Arrays.<Object>asList(
                peripherals.getKey(), peripherals.getFailedDescription(), peripherals.getPassedDescription(), peripherals.getScore()));

        JSONObject report = TestCaseUtil.buildReportJson(app,
                new JSONObject("{'os_integrity':true,'peripheralList':['Headset','Watch'],'location':'1.5,2.5'}"));
        String release = Build.VERSION.RELEASE;
        // The os_integrity check carries the OS release as $version$, and the peripheral names
        // come from peripheralList joined by a comma, giving Headset,Watch.
        assertEquals("[{\"key\":\"os_integrity\",\"compliant\":true,\"variables\":[\"$version$=" + release + "\"]},"
                + "{\"key\":\"peripherals\",\"compliant\":true,\"variables\":[\"$peripheral_list$=Headset,Watch\"]}]",
                report.getJSONArray("complianceChecks").toString());
        assertEquals(Arrays.asList("ANDROID", release, "1.0", "1.5,2.5"), Arrays.asList(report.getString("platform"),
                report.getString("osVersion"), report.getString("appVersion"), report.getString("location")));
        assertTrue(report.getLong("timestamp") > 0);
        // With an empty result object, the peripherals entry (index 1) gets no variables field at
        // all.
        assertFalse(TestCaseUtil.buildReportJson(app, new JSONObject()).getJSONArray("complianceChecks").getJSONObject(1).has("variables"));
    }

    @Test
    public void emptyOrItemlessCacheIsFilledAndABadFetchKeepsIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // An object with no items counts as needing init, and so does an empty file.
        FileIO.writeToFile(app, "{}", "scan_messages.json");
        assertTrue(TestCaseUtil.scanMessagesNeedsInit(app));
        FileIO.writeToFile(app, "", "scan_messages.json");
        assertTrue(TestCaseUtil.scanMessagesNeedsInit(app));
        TestCaseUtil.saveScanMessages(app, CHECKS);
        // A non-JSON body such as an HTML error page must not replace the two checks saved just
        // before.
        TestCaseUtil.saveScanMessages(app, "<html>Bad gateway</html>");
        assertFalse(TestCaseUtil.scanMessagesNeedsInit(app));
        assertEquals(2, TestCaseUtil.getTestCaseArray(app).size());
    }
}
