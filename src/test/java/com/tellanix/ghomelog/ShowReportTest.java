/*
 * Checks that after showReport(true) each call shows a toast naming its kind and subject, such as
 * "event:buy", and that showReport(false) stops further toasts.
 */
package com.tellanix.ghomelog;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ShowReportTest extends SdkTestBase {

    @Test
    public void showReportTogglesThePreviewToast() throws Exception {
        initSdk("/toast");
        GHomeSDKLog.onEvent(context, "unseen");
        // Toasts are off after init, so this first event shows none.
        assertEquals(0, ShadowToast.shownToastCount());

        GHomeSDKLog.showReport(true);
        GHomeSDKLog.onPageStart("home");
        assertEquals("pageStart:home", ShadowToast.getTextOfLatestToast());
        GHomeSDKLog.onEvent(context, "buy");
        assertEquals("event:buy", ShadowToast.getTextOfLatestToast());

        // Both the count and the latest text must stay as they were once toasts are off.
        int shown = ShadowToast.shownToastCount();
        GHomeSDKLog.showReport(false);
        GHomeSDKLog.onEvent(context, "quiet");
        assertEquals(shown, ShadowToast.shownToastCount());
        assertEquals("event:buy", ShadowToast.getTextOfLatestToast());
    }
}
