/*
 * Exercises the public GHomeSDKLog API end to end: each test inits the SDK with its own server
 * path, makes calls, then polls the local report server for the JSON records the SDK posts
 * asynchronously. Distinct paths keep tests apart, because static config fields and singletons
 * live on across tests in the same JVM. Records are matched by key and value through the base
 * class helpers, and SDK log output is read back from Robolectric's captured log. Debug is reset
 * before each test so log assertions start from a known state.
 */
package com.tellanix.ghomelog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.Fragment;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class GHomeSDKLogTest extends SdkTestBase {

    @Before
    public void setUp() {
        // Some tests turn debug on; resetting here keeps that from leaking into the next test.
        GHomeSDKLog.setDebug(false);
    }

    /**
     * Copies into a HashMap because Collections.singletonMap is immutable, so the SDK receives a
     * modifiable map like one an app would pass.
     */
    private static Map<String, Object> map(String key, Object value) {
        return new HashMap<>(Collections.singletonMap(key, value));
    }

    @Test
    public void initSetsIdsAndAppInfo() throws Exception {
        // startServer also fills in context, which the next line needs before init runs.
        startServer();
        // Sets the version name Robolectric reports for this package, later expected back as
        // app_version.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).versionName = "2.5";
        initSdk("/init");
        // Init is expected to store appId 7 and gameId 8 as RAPP_ID and GAPP_ID, and to use the
        // given URL for error uploads too.
        assertTrue(GHomeSDKLog.isIsInitialized());
        assertEquals(7, GHomeSDKLogConfig.RAPP_ID);
        assertEquals(8, GHomeSDKLogConfig.GAPP_ID);
        assertEquals(url("/init"), GHomeSDKLogConfig.UPLOAD_ERROR_URL_PREFIX);

        GHomeSDKLog.onEvent(context, "initEvent");
        JSONObject record = awaitRecord("/init", "event_name", "initEvent");
        assertEquals(context.getPackageName(), record.getString("package_name"));
        assertEquals("2.5", record.getString("app_version"));
        // game_id and sdk_appid come from the gameId 8 and sdkAppId 9 that initSdk passes.
        assertEquals(8, record.getInt("game_id"));
        assertEquals(9, record.getInt("sdk_appid"));
    }

    @Test
    public void setReportUrlSendsLaterRecordsThere() throws Exception {
        initSdk("/before");
        GHomeSDKLog.setReportUrl(url("/prod"), url("/error"), url("/anr"));
        GHomeSDKLog.onEvent(context, "moved");
        awaitRecord("/prod", "event_name", "moved");
        // Checked only after the /prod record has arrived, so the event is shown to have gone to
        // the new URL alone.
        assertTrue(records("/before", "event_name", "moved").isEmpty());
    }

    @Test
    public void sdkLogLinesPrintOnlyWhileDebugIsOn() throws Exception {
        initSdk("/debug");
        // With debug off, the complaint about ending a page that was never started is not logged.
        GHomeSDKLog.onPageEnd("quietPage");
        assertFalse(logs(GHomeSDKLogConfig.TAG).contains("quietPage"));

        // setLoggingEnabled(true) is expected to switch the same flag that isDebug reads.
        GHomeSDKLog.setLoggingEnabled(true);
        assertTrue(GHomeSDKLog.isDebug());
        GHomeSDKLog.onPageEnd("loudPage");
        // The full message shows the page name is logged with a __gpage: prefix.
        assertTrue(logs(GHomeSDKLogConfig.TAG).contains("end[__gpage:loudPage] is call without start"));
    }

    @Test
    public void activityLifecycleIsRecorded() throws Exception {
        initSdk("/activity");
        // get() returns the built activity without driving its lifecycle, so only the SDK calls
        // below produce records.
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        GHomeSDKLog.onCreate(activity);
        GHomeSDKLog.onResume(activity, map("screen", "main"));
        GHomeSDKLog.onPause(activity);
        GHomeSDKLog.onDestroy(activity, map("screen", "main"));

        awaitRecord("/activity", "event_name", "onCreate");
        // Map entries are expected as top-level fields of the record, here screen.
        assertEquals("main", awaitRecord("/activity", "event_name", "onResume").getString("screen"));
        awaitRecord("/activity", "event_name", "onPause");
        assertEquals("main", awaitRecord("/activity", "event_name", "onDestroy").getString("screen"));
    }

    @Test
    public void fragmentLifecycleIsRecorded() throws Exception {
        initSdk("/fragment");
        Fragment fragment = new Fragment();
        // The map goes with onCreate and onPause here, the reverse of the activity test, so across
        // the two tests every overload is called.
        GHomeSDKLog.onCreate(fragment, map("screen", "list"));
        GHomeSDKLog.onResume(fragment);
        GHomeSDKLog.onPause(fragment, map("screen", "list"));
        GHomeSDKLog.onDestroy(fragment);

        assertEquals("list", awaitRecord("/fragment", "event_name", "onCreate").getString("screen"));
        awaitRecord("/fragment", "event_name", "onResume");
        assertEquals("list", awaitRecord("/fragment", "event_name", "onPause").getString("screen"));
        awaitRecord("/fragment", "event_name", "onDestroy");
    }

    @Test
    public void nullActivityFragmentOrContextIsRefused() throws Exception {
        initSdk("/null");
        // Debug on so the refusal messages are logged and can be checked.
        GHomeSDKLog.setDebug(true);
        // The casts pick the Activity, Fragment and Context overloads that a bare null would leave
        // ambiguous.
        GHomeSDKLog.onCreate((Activity) null);
        GHomeSDKLog.onPause((Fragment) null);
        GHomeSDKLog.onEvent((Context) null, "nullContext");
        GHomeSDKLog.onEventStart((Context) null, "nullContext");
        GHomeSDKLog.onEvent(context, "afterNull");

        awaitRecord("/null", "event_name", "afterNull");
        // Exactly one record at this path shows that none of the null calls sent anything.
        assertEquals(1, server.records("/null").size());
        // Refusals are logged under the tag GHomeSDKLogConfig, and onEventStart's refusal names
        // onEventBegin.
        String log = logs("GHomeSDKLogConfig");
        assertTrue(log.contains("unexpected null activity in onCreate"));
        assertTrue(log.contains("unexpected null fragment in onPause"));
        assertTrue(log.contains("unexpected null context in onEvent"));
        assertTrue(log.contains("unexpected null context in onEventBegin"));
    }

    @Test
    public void pagesRecordShowAndCloseWithDuration() throws Exception {
        initSdk("/page");
        // The first argument is expected as page_id and the second as event_name on show and as
        // page_name on close.
        GHomeSDKLog.onPageStart("Home", "home");
        // The 20 ms pause gives the close record a lower bound for its duration in milliseconds.
        Thread.sleep(20);
        GHomeSDKLog.onPageEnd("Home", "home");

        JSONObject show = awaitRecord("/page", "active_id", "show");
        JSONObject close = awaitRecord("/page", "active_id", "close");
        assertEquals("Home", show.getString("page_id"));
        assertEquals("home", show.getString("event_name"));
        assertEquals("home", close.getString("page_name"));
        // Only a lower bound is checked, since scheduling can stretch the pause.
        assertTrue(close.getLong("duration") >= 20);
    }

    @Test
    public void pageEndWithoutStartHasNoDuration() throws Exception {
        initSdk("/pageEnd");
        // A different page is open, so ending lonely finds no matching start.
        GHomeSDKLog.onPageStart("other");
        // With one argument the name serves as page_id too.
        GHomeSDKLog.onPageEnd("lonely");
        JSONObject close = awaitRecord("/pageEnd", "page_name", "lonely");
        assertEquals("lonely", close.getString("page_id"));
        // -1 marks a close without a matching start.
        assertEquals(-1, close.getLong("duration"));
    }

    @Test
    public void eventsCarryTheirParams() throws Exception {
        initSdk("/event");
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        // Sets the type name by reflection so net_type can be checked against WIFI.
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(wifi);
        // Each onEvent overload is called once with a distinct name, so its own record can be
        // found.
        GHomeSDKLog.onEvent(context, "buy");
        GHomeSDKLog.onEvent(context, "buyLabel", "red");
        GHomeSDKLog.onEvent(context, "buyMap", map("price", 3));
        GHomeSDKLog.onEvent(context, "buyAll", "red", map("price", 4));
        // The trailing false is expected to leave device identifiers out while keeping game_id.
        GHomeSDKLog.onEvent(context, "noIds", map("price", 5), false);
        GHomeSDKLog.onEvent(context, "apiStatic", map("api_url", "/pay"));

        assertTrue(awaitRecord("/event", "event_name", "buy").has("device_id"));
        assertTrue(awaitRecord("/event", "event_name", "buyLabel").has("event_time"));
        assertEquals(3, awaitRecord("/event", "event_name", "buyMap").getInt("price"));
        JSONObject all = awaitRecord("/event", "event_name", "buyAll");
        assertEquals(4, all.getInt("price"));
        // timestamp must begin with the first ten characters of event_time, so the two fields
        // agree up to that point.
        assertTrue(all.getString("timestamp").startsWith(all.getString("event_time").substring(0, 10)));
        JSONObject noIds = awaitRecord("/event", "event_name", "noIds");
        assertEquals(5, noIds.getInt("price"));
        assertFalse(noIds.has("device_id"));
        assertFalse(noIds.has("android_id"));
        assertTrue(noIds.has("game_id"));
        assertEquals("WIFI", awaitRecord("/event", "event_name", "apiStatic").getString("net_type"));
    }

    @Test
    public void timedEventsEndWhatTheyStarted() throws Exception {
        initSdk("/timed");
        // Debug on so any "without start" complaint would be logged and caught by the last
        // assertion.
        GHomeSDKLog.setDebug(true);
        GHomeSDKLog.onEventStart(context, "load");
        GHomeSDKLog.onEventEnd(context, "load");
        GHomeSDKLog.onEventStart(context, "loadTag", "tag");
        GHomeSDKLog.onEventEnd(context, "loadTag", "tag");
        // Only the start carries a param, so of the two kv records just one holds level 2.
        GHomeSDKLog.onKVEventStart(context, "kv", map("level", 2), "tag");
        GHomeSDKLog.onKVEventEnd(context, "kv", "tag");

        // Two records per name, one for the start and one for the end.
        awaitRecords("/timed", "event_name", "load", 2);
        awaitRecords("/timed", "event_name", "loadTag", 2);
        awaitRecords("/timed", "event_name", "kv", 2);
        assertEquals(1, records("/timed", "level", 2).size());
        assertFalse(logs(GHomeSDKLogConfig.TAG).contains("without start"));
    }

    @Test
    public void errorsCarryCrashInfoAndMd5() throws Exception {
        initSdk("/error");
        // Both the string and the Throwable overloads of reportError are used.
        GHomeSDKLog.reportError(context, "boom");
        GHomeSDKLog.reportError(context, new IllegalStateException("bad state", new RuntimeException("root")));

        JSONObject text = awaitRecord("/error", "crashinfo", "boom");
        // crashmd5 must equal this fixed lowercase hex string for the text "boom".
        assertEquals("65079b006e85a7e798abecb99e47c154", text.getString("crashmd5"));
        assertEquals("Android", text.getString("os_name"));
        assertTrue(text.has("os_timezone"));

        // Both error records carry os_name Android, so the stack-trace record is found by skipping
        // the plain text one.
        awaitRecords("/error", "os_name", "Android", 2);
        for (JSONObject record : records("/error", "os_name", "Android")) {
            String info = record.getString("crashinfo");
            if (!"boom".equals(info)) {
                assertTrue(info.startsWith("java.lang.IllegalStateException: bad state"));
                // The trace must include this test's own frame and the cause's message, so the
                // whole trace with causes is expected.
                assertTrue(info.contains("at com.tellanix.ghomelog.GHomeSDKLogTest"));
                assertTrue(info.contains("java.lang.RuntimeException: root"));
                // Only the length is checked, since the trace text, and so its digest, depends on
                // the call stack.
                assertEquals(32, record.getString("crashmd5").length());
            }
        }
    }

    @Test
    public void appInfoIsReported() throws Exception {
        initSdk("/appInfo");
        GHomeSDKLog.reportAppInfo("phone", "mid", "snda");
        // The three arguments come back unchanged in the *_md5 fields.
        JSONObject record = awaitRecord("/appInfo", "phone_md5", "phone");
        assertEquals("mid", record.getString("mid_md5"));
        assertEquals("snda", record.getString("sndaid_md5"));
        assertEquals(8, record.getInt("game_id"));
        assertTrue(record.has("device_id"));
        assertTrue(record.has("timestamp"));
    }

    @Test
    public void deviceIdsReachLaterRecords() throws Exception {
        initSdk("/ids");
        // Both ids are set after init and must appear in records made later.
        GHomeSDKLog.setDeviceIdServer("dev-42");
        GHomeSDKLog.setOaidKey("oaid-42");
        GHomeSDKLog.onEvent(context, "withIds");
        JSONObject record = awaitRecord("/ids", "event_name", "withIds");
        assertEquals("dev-42", record.getString("device_id_server"));
        // The OAID key comes back as a fixed 32-digit hex value rather than as passed.
        assertEquals("e22322a2aaf15ec3872807efc884fe93", record.getString("android_oaid"));
    }

    @Test
    public void endAllSavesEveryOpenDuration() throws Exception {
        initSdk("/endAll");
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        // Resuming leaves the activity open, so endAll is expected to write its onPause.
        GHomeSDKLog.onResume(activity);
        GHomeSDKLog.onPageStart("openPage");
        GHomeSDKLog.onEventStart(context, "openEvent");
        GHomeSDKLog.onEventStart(context, "openTagged", "tag");

        // endAll must close the open activity, the page and both timed events, each with its own
        // record.
        DurationManager.getInstance().endAll(RecordSaver.getInstance(context));
        awaitRecord("/endAll", "event_name", "onPause");
        // Two records each: the start and the one endAll writes.
        awaitRecords("/endAll", "event_name", "openPage", 2);
        awaitRecords("/endAll", "event_name", "openEvent", 2);
        awaitRecords("/endAll", "event_name", "openTagged", 2);

        // endAll already closed the page, so ending it again finds no start and reports -1.
        GHomeSDKLog.onPageEnd("openPage");
        assertEquals(-1, awaitRecord("/endAll", "active_id", "close").getLong("duration"));
    }

    @Test
    public void endAllWhileAnotherThreadStartsTimers() throws Exception {
        initSdk("/endAllRace");
        DurationManager durations = DurationManager.getInstance();
        // Twenty open events give endAll work to iterate over while the other thread adds and
        // removes an entry.
        for (int i = 0; i < 20; i++) {
            durations.startEvent("open" + i);
        }
        CountDownLatch running = new CountDownLatch(1);
        AtomicBoolean done = new AtomicBoolean();
        // Starting and ending the same name in a loop changes the timer collection while endAll
        // runs.
        Thread starter = new Thread(() -> {
            while (!done.get()) {
                durations.startEvent("late");
                durations.endEvent("late");
                // The first pass releases the main thread, so the loop is running before endAll
                // starts; later countDown calls do nothing.
                running.countDown();
            }
        });
        starter.start();
        running.await();
        // finally stops the thread even when endAll throws, so the test fails instead of hanging
        // on join.
        try {
            durations.endAll(RecordSaver.getInstance(context));
        } finally {
            done.set(true);
            starter.join();
        }
        // The first and last opened events must both be saved, so the race cost neither of them.
        awaitRecord("/endAllRace", "event_name", "open0");
        awaitRecord("/endAllRace", "event_name", "open19");
    }
}
