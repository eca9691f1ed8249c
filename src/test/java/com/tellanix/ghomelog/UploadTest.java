/*
 * Checks the upload path against the local report server: a refused post is retried later, cached
 * records wait until a batch reaches the configured size and are then posted together, and filled
 * cache files wait while the device is offline. Both caching tests turn IS_CACHE on and turn it
 * off again in finally, since the static flag would otherwise reach later tests. Helpers wait for
 * each event to reach the record files before sending the next, so each batch holds a known set.
 */
package com.tellanix.ghomelog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowConnectivityManager;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.List;

import reportserver.ReportServer;

@RunWith(RobolectricTestRunner.class)
public class UploadTest extends SdkTestBase {

    @Test
    public void refusedPostIsRetried() throws Exception {
        initSdk("/log");
        int port;
        // Binds port 0 to get a free port, then closes it so nothing listens there and posts to it
        // are refused.
        try (ServerSocket probe = new ServerSocket(0)) {
            port = probe.getLocalPort();
        }
        // Only the normal URL points at the closed port; error and ANR uploads still go to the
        // running server.
        GHomeSDKLog.setReportUrl("http://127.0.0.1:" + port + "/late", url("/error"), url("/anr"));
        GHomeSDKLog.onEvent(context, "retried");
        // the post and the first retry are refused; the retry ten seconds on reaches the server
        Thread.sleep(2000);
        // Opening the port only now makes the earlier attempts fail.
        ReportServer late = new ReportServer(port).start();
        try {
            // Waits up to fifteen seconds, 150 times 100 ms, enough to cover the later retry.
            for (int i = 0; i < 150 && late.records("/late").isEmpty(); i++) {
                Thread.sleep(100);
            }
            List<String> records = late.records("/late");
            // Exactly one record shows that the refused attempts left no duplicate once delivery
            // worked.
            assertEquals(1, records.size());
            JSONObject record = new JSONObject(records.get(0));
            assertEquals("retried", record.getString("event_name"));
            // A record sent directly carries no local_timestamp, unlike the cached records below.
            assertFalse(record.has("local_timestamp"));
        } finally {
            late.stop();
        }
    }

    @Test
    public void cachedRecordsArePostedAsOneBatch() throws Exception {
        initSdk("/batch");
        GHomeSDKLogConfig.IS_CACHE = true;
        // With caching on and a batch size of 3, records gather on disk until the third arrives.
        GHomeSDKLogConfig.setMaxReportSize(3);
        File dir = FileHelper.getRecordDir(context);
        try {
            // Two events stay below the batch size, so nothing should be posted yet.
            onCachedEvents("cached", 2);
            Thread.sleep(300);
            assertTrue(server.records("/batch").isEmpty());

            GHomeSDKLog.onEvent(context, "cached2");
            // Matched by game_id, which every record carries, so all three records in the batch
            // are found.
            List<JSONObject> batch = awaitRecords("/batch", "game_id", 8, 3);
            for (int i = 0; i < 3; i++) {
                // The records must keep the order of the onEvent calls.
                assertEquals("cached" + i, batch.get(i).getString("event_name"));
                // Cached records gain a local_timestamp field.
                assertTrue(batch.get(i).has("local_timestamp"));
            }
            // The record files must be deleted once the batch is posted.
            awaitEmpty(dir);
        } finally {
            GHomeSDKLogConfig.IS_CACHE = false;
        }
    }

    @Test
    public void finishedFileWaitsWhileOffline() throws Exception {
        initSdk("/offline");
        GHomeSDKLogConfig.IS_CACHE = true;
        // A batch size of 1 makes each event fill a file at once.
        GHomeSDKLogConfig.setMaxReportSize(1);
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network is kept so it can be restored after the offline phase.
        NetworkInfo network = manager.getActiveNetworkInfo();
        ShadowConnectivityManager connectivity = shadowOf(manager);
        File dir = FileHelper.getRecordDir(context);
        try {
            // A null active network means no connection.
            connectivity.setActiveNetworkInfo(null);
            onCachedEvents("offline", 1);
            Thread.sleep(300);
            assertTrue(server.records("/offline").isEmpty());
            // The filled file stays on disk instead of being posted.
            assertEquals(1, FileHelper.getCanUploadExistsFile(context, Key.UPLOAD_RECORD_GLOG).size());

            connectivity.setActiveNetworkInfo(network);
            // The next event after reconnecting must bring both the waiting record and its own to
            // the server.
            GHomeSDKLog.onEvent(context, "online");
            awaitRecord("/offline", "event_name", "offline0");
            awaitRecord("/offline", "event_name", "online");
            awaitEmpty(dir);
        } finally {
            GHomeSDKLogConfig.IS_CACHE = false;
        }
    }

    /** Sends count events, each once the one before is on disk. */
    private static void onCachedEvents(String name, int count) throws Exception {
        File dir = FileHelper.getRecordDir(context);
        for (int i = 0; i < count; i++) {
            // Counts record-file lines before each event; the wait ends when the count changes or
            // after five seconds.
            int before = lines(dir);
            GHomeSDKLog.onEvent(context, name + i);
            for (int wait = 0; wait < 100 && lines(dir) == before; wait++) {
                Thread.sleep(50);
            }
        }
    }

    private static int lines(File dir) throws Exception {
        int lines = 0;
        for (File file : dir.listFiles()) {
            // Each line counts as one record written to disk.
            lines += Files.readAllLines(file.toPath()).size();
        }
        return lines;
    }

    private static void awaitEmpty(File dir) throws Exception {
        // Waits up to five seconds for the directory to empty before the final check.
        for (int i = 0; i < 50 && dir.list().length > 0; i++) {
            Thread.sleep(100);
        }
        assertEquals(0, dir.list().length);
    }
}
