/*
 * Runs without a successful init, checking that API calls made before init post no records, show
 * no toast and log a hint, and that init with a null param only stores the upload URLs.
 */
package com.tellanix.ghomelog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;

/** The SDK is never initialized in this JVM. */
@RunWith(RobolectricTestRunner.class)
public class NotInitializedTest extends SdkTestBase {

    @Test
    public void callsBeforeInitAreDropped() throws Exception {
        startServer();
        // The URLs point at the server, so any record that got through would be seen.
        GHomeSDKLog.setReportUrl(url("/early"), url("/early"), url("/early"));
        GHomeSDKLog.showReport(true);
        GHomeSDKLog.onPageStart("earlyPage");
        GHomeSDKLog.onEvent(context, "early");
        GHomeSDKLog.reportError(context, "early");
        GHomeSDKLog.onEvent(context, "earlyMap", new HashMap<String, Object>());
        // Half a second gives any stray asynchronous post time to arrive before asserting that
        // there is none.
        Thread.sleep(500);

        assertTrue(server.records("/early").isEmpty());
        assertEquals(0, ShadowToast.shownToastCount());
        assertTrue(logs("GHomeSDKLog").contains("init first!"));
    }

    @Test
    public void initWithNullParamChangesTheUrlsOnly() throws Exception {
        startServer();
        // A null param leaves the SDK uninitialized and RAPP_ID at 0, yet the one URL is stored
        // for normal, error and ANR uploads.
        GHomeSDKLog.init(context, url("/null"), null);
        assertFalse(GHomeSDKLog.isIsInitialized());
        assertEquals(url("/null"), GHomeSDKLogConfig.UPLOAD_URL);
        assertEquals(url("/null"), GHomeSDKLogConfig.UPLOAD_ERROR_URL_PREFIX);
        assertEquals(url("/null"), GHomeSDKLogConfig.UPLOAD_URL_ANR);
        assertEquals(0, GHomeSDKLogConfig.RAPP_ID);
    }
}
