package com.tellanix.ghomelog;

import android.content.Context;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import reportserver.ReportServer;

/**
 * Starts the report-server stand-in and inits the SDK as an app would. The SDK's singletons keep
 * the first Context of the JVM, so it is kept here too.
 */
public abstract class SdkTestBase {

    /**
     * Static and shared by every test class in the JVM; started once, on the first call.
     */
    static ReportServer server;
    static Context context;

    static String url(String path) {
        return "http://127.0.0.1:" + server.getPort() + path;
    }

    static void startServer() throws IOException {
        if (server == null) {
            // Port 0 lets the OS pick a free port; url() reads it back.
            server = new ReportServer(0).start();
            // Taken together with the server, so every test uses the first Context, as the SDK's
            // singletons do.
            context = RuntimeEnvironment.getApplication();
        }
    }

    /** Inits the SDK with its reports going to path at the stand-in. */
    static void initSdk(String path) throws IOException {
        startServer();
        Map<String, Object> param = new HashMap<>();
        // The tests assert these ids: RAPP_ID 7, game_id 8, sdk_appid 9.
        param.put("appId", 7);
        param.put("gameId", 8);
        param.put("sdkAppId", 9);
        param.put("sdkVersion", GHomeSDKLogConfig.rsdk_version);
        param.put("channelId", "ch");
        GHomeSDKLog.init(context, url(path), param);
    }

    /** The records at path whose key holds value. */
    static List<JSONObject> records(String path, String key, Object value) throws Exception {
        List<JSONObject> found = new ArrayList<>();
        for (String text : server.records(path)) {
            JSONObject record = new JSONObject(text);
            // Compared as strings, so an int 8 matches a record holding 8 or "8"; a missing key
            // never matches.
            if (String.valueOf(value).equals(record.optString(key, null))) {
                found.add(record);
            }
        }
        return found;
    }

    /** Waits up to twenty seconds for count records at path whose key holds value. */
    static List<JSONObject> awaitRecords(String path, String key, Object value, int count) throws Exception {
        for (int i = 0; i < 200; i++) {
            List<JSONObject> found = records(path, key, value);
            // At least count, so extra matching records do not fail the wait.
            if (found.size() >= count) {
                return found;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no " + count + " records with " + key + "=" + value + " at " + path);
    }

    static JSONObject awaitRecord(String path, String key, Object value) throws Exception {
        return awaitRecords(path, key, value, 1).get(0);
    }

    /** The messages logged under tag. */
    static String logs(String tag) {
        StringBuilder text = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            text.append(item.msg).append('\n');
        }
        return text.toString();
    }
}
