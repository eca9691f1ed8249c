/*
 * Checks that with GPOP test mode on, an event is posted both to the normal upload path and to the
 * GPOP URL, and is also written to a log file under the app's external files directory.
 */
package com.tellanix.ghomelog;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class GpopTest extends SdkTestBase {

    @Test
    public void gpopTestModeAlsoWritesAndPostsEachRecord() throws Exception {
        initSdk("/log");
        GHomeSDKLogConfig.GPOP_UPLOAD_URL = url("/gpop");
        GHomeSDKLogConfig.IS_GPOP_TEST = true;
        GHomeSDKLog.onEvent(context, "gpopEvent");

        awaitRecord("/gpop", "event_name", "gpopEvent");
        awaitRecord("/log", "event_name", "gpopEvent");
        File log = new File(context.getExternalFilesDir(null), "GGHome/" + GHomeSDKLogConfig.GPOP_LOG_FILE_NAME);
        // The file is polled for up to five seconds, 50 times 100 ms, since it is written apart
        // from the posts.
        for (int i = 0; i < 50 && !FileHelper.readFile(log.getPath()).contains("gpopEvent"); i++) {
            Thread.sleep(100);
        }
        assertTrue(FileHelper.readFile(log.getPath()).contains("\"event_name\":\"gpopEvent\""));
    }
}
