/*
 * Carries out the statistics calls. Nearly every public method rejects a null argument and returns
 * if init has not run. It then may show a debug toast, starts or ends a timer in DurationManager,
 * and hands an eventType code, a name, a time, an optional label and params to RecordSaver. init
 * must come first: it keeps a weak reference to the Context and fetches the shared RecordSaver and
 * DurationManager. It also installs a default uncaught-exception handler that records a crash and
 * then hands it to the earlier handler. Lifecycle pairs share timer names: onCreate/onDestroy use
 * "onCreate", and onResume/onPause use "onResume", so onPause reports the time since the matching
 * onResume.
 */
package com.tellanix.ghomelog;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.tellanix.ghomelog.util.GHomeSDKClientLog;
import com.tellanix.ghomelog.util.TimeHelper;
import com.tellanix.ghomelog.util.ToastUtil;

import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * 统计接口的实际实现
 */
public class RealAgent implements CrashListener {
    /**
     * The tag for the "init first!" logs. Null-argument errors go through GHomeSDKClientLog under
     * the tag "GHomeSDKLogConfig" instead.
     */
    private String LOGTAG = "GHomeSDKLog";
    /**
     * recordSaver, durationManager and contextWeakRef are assigned only in the first init call.
     * They stay null until then.
     */
    private RecordSaver recordSaver;
    private DurationManager durationManager;
    private boolean isInitialized = false;
    private WeakReference<Context> contextWeakRef;

    /**
     * Shows nothing before init, or once the Context from init is gone.
     */
    private void showToast(final String msg) {
        // contextWeakRef is null before init, so a toast requested then, for example by
        // onPageStart, is silently skipped.
        Context context = contextWeakRef == null ? null : contextWeakRef.get();
        if (context != null) {
            ToastUtil.show(context, msg);
        }
    }

    /**
     * Static, so one switch covers every instance and can be set before init. When it is true, the
     * page and event methods toast their ids, labels and params.
     */
    private static boolean showReport = false;
    public static void setShowReport(boolean showReport) {
        RealAgent.showReport = showReport;
    }

    /**
     * Builds "{k:v,k:v}" in the map's iteration order. For example, a map holding a=1 and b=x
     * gives "{a:1,b:x}". A null map gives "" and an empty map gives "{}".
     */
    private String toMapString(Map<String, Object> data) {
        if (data == null)
            return "";

        StringBuilder builder = new StringBuilder();
        builder.append("{");
        // prefix starts empty and becomes "," after the first entry, so commas fall only between
        // entries.
        String prefix = "";
        for (Map.Entry<String, Object> entry : data.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();

            builder.append(prefix);
            prefix = ",";
            builder.append(key).append(":").append(value);
        }
        builder.append("}");
        return builder.toString();
    }

    /****************************************************************************************
     * 初始化及配置
     ****************************************************************************************/
    public void init(Context context, Map<String, ?> p) {
        // A repeated init only refreshes app info. The first Context, the shared instances and the
        // crash handler are kept, so handlers are never stacked.
        if (isInitialized) {
            setAppInfo(p);
        } else {
            // showToast reads the Context through the weak reference later.
            contextWeakRef = new WeakReference<Context>(context);
            recordSaver = RecordSaver.getInstance(context);
            recordSaver.setAppInfo(p);
            durationManager = DurationManager.getInstance();
            // Crashes are recorded, then handed on to the handler that was there before.
            final Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                @Override
                public void uncaughtException(Thread thread, Throwable throwable) {
                    onAppCrash(throwable);
                    // When no handler was installed before, the crash is only recorded here.
                    if (previousHandler != null) {
                        previousHandler.uncaughtException(thread, throwable);
                    }
                }
            });
            // Set last, after recordSaver and durationManager are assigned, so a method that
            // passes the isInitialized check finds both ready.
            isInitialized = true;
        }

    }

    public void setAppInfo(Map<String, ?> p) {
        // There is no isInitialized check here, and recordSaver is assigned only in init, so init
        // must have run first.
        recordSaver.setAppInfo(p);
    }

    /****************************************************************************************
     * 错误处理
     ****************************************************************************************/

    /**
     * 收到一个Crash实现
     */
    @Override
    public void onAppCrash(Throwable throwable) {
        // A crash before init is only logged, not saved. The time is milliseconds since the epoch.
        if (!isInitialized) {
            Log.d(LOGTAG, "init first!");
            return;
        }
        recordSaver.saveError(throwable, new Date().getTime());
    }

    /****************************************************************************************
     * 界面统计
     ****************************************************************************************/

    public void onCreate(Activity activity) {
        // Each one-argument lifecycle overload forwards with null params.
        onCreate(activity, null);
    }

    public void onCreate(Activity activity, Map<String, Object> params) {
        // The null-argument check runs before the init check, so a null activity is reported even
        // before init.
        if (activity == null) {
            GHomeSDKClientLog.e("GHomeSDKLogConfig", "unexpected null activity in onCreate");
            return;
        }

        if (!isInitialized) {
            Log.d(LOGTAG, "init first!");
            return;
        }
        // This opens the timer named "onCreate" for this activity. onDestroy closes it.
        durationManager.startContext(activity, "onCreate");
        recordSaver.save(Key.eventType.onCreate, "onCreate", new Date().getTime(), null, params);

    }

    public void onCreate(Fragment fragment) {
        onCreate(fragment, null);
    }

    public void onCreate(Fragment fragment, Map<String, Object> params) {
        if (fragment == null) {
            GHomeSDKClientLog.e("GHomeSDKLogConfig", "unexpected null fragment in onCreate");
            return;
        }
        if (!isInitialized) {
            Log.d(LOGTAG, "init first!");
            return;
        }

        // The same flow applies to support-library Fragments, with timers held per fragment
        // object.
        durationManager.startContext(fragment, "onCreate");
        recordSaver.save(Key.eventType.onCreate, "onCreate", new Date().getTime(), null, params);

    }

    public void onDestroy(Activity activity) {
        onDestroy(activity, null);
    }

    public void onDestroy(Activity activity, Map<String, Object> params) {
        if (activity == null) {
            GHomeSDKClientLog.e("GHomeSDKLogConfig", "unexpected null activity in onDestroy");
            return;
        }
        if (!isInitialized) {
            Log.d(LOGTAG, "init first!");
            return;
        }

        // The duration that endContext returns is dropped, so onDestroy records carry no duration,
        // unlike onPause.
        durationManager.endContext(activity, "onCreate");
        recordSaver.save(Key.eventType.onDestroy, "onDestroy", new Date().getTime(), null, params);

    }

    public void onDestroy(Fragment fragment) {
        onDestroy(fragment, null);
    }

    public void onDestroy(Fragment fragment, Map<String, Object> params) {
        if (fragment == null) {
            GHomeSDKClientLog.e("GHomeSDKLogConfig", "unexpected null fragment in onDestroy");
            return;
        }
        if (!isInitialized) {
            Log.d(LOGTAG, "init first!");
            return;
        }
        durationManager.endContext(fragment, "onCreate");
        recordSaver.save(Key.eventType.onDestroy, "onDestroy", new Date().getTime(), null, params);

    }

    public void onResume(Activity activity) {
        onResume(activity, null);
    }

    public void onResume(Activity activity, Map<String, Object> params) {
        if (activity == null) {
            GHomeSDKClientLog.e("GHomeSDKLogConfig", "unexpected null activity in onResume");
            return;
        }

        if (!isInitialized) {
            Log.d(LOGTAG, "init first!");
            return;
        }

        // This opens the "onResume" timer for this object. The matching onPause reads it.
        durationManager.startContext(activity, "onResume");
        recordSaver.save(Key.eventType.onResume, "onResume", new Date().getTime(), null, params);
    }

    public void onResume(Fragment fragment) {
        onResume(fragment, null);
    }

    public void onResume(Fragment fragment, Map<String, Object> params) {
        if (fragment == null) {
            GHomeSDKClientLog.e("GHomeSDKLogConfig", "unexpected null fragment in onResume");
            return;
        }
        if (!isInitialized) {
            Log.d(LOGTAG, "init first!");
            return;
        }
        durationManager.startContext(fragment, "onResume");
        recordSaver.save(Key.eventType.onResume, "onResume", new Date().getTime(), null, params);
    }

    public void onPause(Activity activity) {
        onPause(activity, null);
    }

    public void onPause(Activity activity, Map<String, Object> params) {
        if (activity == null) {
            GHomeSDKClientLog.e("GHomeSDKLogConfig", "unexpected null activity in onPause");
            return;
        }
        if (!isInitialized) {
            Log.d(LOGTAG, "init first!");
            return;
        }
        // The elapsed time since the matching onResume goes to the save overload that takes a
        // duration.
        long duration = durationManager.endContext(activity, "onResume");
        recordSaver.save(Key.eventType.onPause, "onPause", new Date().getTime(), null, duration, params);
    }

    public void onPause(Fragment fragment) {
        onPause(fragment, null);
    }

    public void onPause(Fragment fragment, Map<String, Object> params) {
        if (fragment == null) {
            GHomeSDKClientLog.e("GHomeSDKLogConfig", "unexpected null fragment in onPause");
            return;
        }
        if (!isInitialized) {
            Log.d(LOGTAG, "init first!");
            return;
        }
        long duration = durationManager.endContext(fragment, "onResume");
        recordSaver.save(Key.eventType.onPause, "onPause", new Date().getTime(), null, duration, params);
    }

    /**
     * The id doubles as the name. For example, onPageStart("home") times and records under "home".
     */
    public void onPageStart(String page_id) {
        onPageStart(page_id, page_id);
    }

    public void onPageStart(String page_id, String page_name) {
        if (showReport)
            showToast("pageStart:" + page_name);

        if (!isInitialized) {
            Log.i(LOGTAG, "init first!");
            return;
        }
        // Page timers are keyed by page_name, not page_id, so onPageEnd must pass the same name to
        // close the right timer.
        durationManager.startPage(page_name);
        // The capacity of 4 matches the four entries put below.
        Map<String, Object> params = new HashMap<String, Object>(4);
        params.put(Key.field.page_id, page_id);
        params.put(Key.field.page_name, page_name);
        params.put(Key.field.active_id, "show");
        params.put(Key.field.request_id, ""); // 预留
        // page_name, not page_id, becomes the record's event name.
        recordSaver.save(Key.eventType.onPageStart, page_name, new Date().getTime(), null, params);
    }

    public void onPageEnd(String page_id) {
        onPageEnd(page_id, page_id);
    }

    public void onPageEnd(String page_id, String page_name) {
        if (showReport)
            showToast("pageEnd:" + page_name);

        if (!isInitialized) {
            Log.d(LOGTAG, "init first!");
            return;
        }
        // Closes the timer that onPageStart opened under this page_name.
        long duration = durationManager.endPage(page_name);
        Map<String, Object> params = new HashMap<String, Object>(4);
        params.put(Key.field.page_id, page_id);
        params.put(Key.field.page_name, page_name);
        params.put(Key.field.active_id, "close");
        params.put(Key.field.duration, duration);
        // The duration goes both into params and as its own argument.
        recordSaver.save(Key.eventType.onPageEnd, page_name, new Date().getTime(), null, duration, params);
    }

    /****************************************************************************************
     * 自定义事件记录
     ****************************************************************************************/

    public void onEvent(Context context, String eventID) {
        // This is the only onEvent overload that checks the Context. It saves with the current
        // time and no params, so no timestamp or event_time fields are added.
        if (context == null) {
            GHomeSDKClientLog.e("GHomeSDKLogConfig", "unexpected null context in onEvent");
            return;
        }
        if (!isInitialized) {
            Log.d(LOGTAG, "init first!");
            return;
        }
        if (showReport)
            showToast("event:" + eventID);

        recordSaver.save(Key.eventType.onEvent, eventID, new Date().getTime(), null);
    }

    public void onEvent(Context context, String eventID, String label) {
        // These overloads fill the missing label or params with null and end at the four-argument
        // version.
        onEvent(context, eventID, label, null);
    }

    public void onEvent(Context context, String eventID, Map<String, Object> params) {
        onEvent(context, eventID, null, params);
    }

    /**
     * This overload lets the caller choose canGetDeviceIdInfo, with a null label.
     */
    public void onEvent(String eventID, Map<String, Object> params, boolean canGetDeviceIdInfo) {
        onEvent(eventID, null, params, canGetDeviceIdInfo);
    }

    public void onEvent(Context context, String eventID, String label,
                        Map<String, Object> params) {
        // The Context is ignored on this path, so there is no null-context check, unlike
        // onEvent(Context, String). The record always carries the device ids.
        onEvent(eventID, label, params, true);
    }

    public void onEvent(String eventID, String label, Map<String, Object> params, boolean canGetDeviceIdInfo) {
        if (!isInitialized) {
            Log.d(LOGTAG, "init first!");
            return;
        }
        if (showReport)
            showToast("event:" + eventID + "; tag:" + label + "; data:" + toMapString(params));

        // A caller's non-null map is changed in place: it gains timestamp and event_time entries
        // that the caller will see afterwards.
        if (params == null)
            params = new HashMap<String, Object>();
        // The two fields each read the clock separately, so they can differ by a millisecond.
        params.put(Key.field.timestamp, TimeHelper.getISO8601Timestamp(new Date().getTime()));
        params.put(Key.field.event_time, TimeHelper.longToTimeString(new Date().getTime()));
        // The time argument is 0, not the current time. The real time travels only in the
        // timestamp and event_time params. canGetDeviceIdInfo is passed through.
        recordSaver.save(Key.eventType.onEvent, eventID, 0, label, params, canGetDeviceIdInfo);
    }

    public void onEventStart(Context context, String eventID) {
        if (context == null) {
            GHomeSDKClientLog.e("GHomeSDKLogConfig", "unexpected null context in onEventBegin");
            return;
        }
        if (!isInitialized) {
            Log.e(LOGTAG, "init first!");
            return;
        }
        if (showReport)
            showToast("startEvent:" + eventID);

        // This timer is keyed by eventID alone, so it pairs only with the unlabelled onEventEnd.
        durationManager.startEvent(eventID);
        recordSaver.save(Key.eventType.onEventStart, eventID, new Date().getTime(), null);
    }

    public void onEventEnd(Context context, String eventID) {
        if (context == null) {
            GHomeSDKClientLog.e("GHomeSDKLogConfig", "unexpected null context in onEventEnd");
            return;
        }
        if (!isInitialized) {
            Log.d(LOGTAG, "init first!");
            return;
        }
        if (showReport)
            showToast("endEvent:" + eventID);

        long duration = durationManager.endEvent(eventID);
        // The duration from endEvent is passed as the fifth save argument.
        recordSaver.save(Key.eventType.onEventEnd, eventID, new Date().getTime(), null, duration);
    }

    public void onEventStart(Context context, String eventID, String label) {
        if (context == null) {
            GHomeSDKClientLog.e("GHomeSDKLogConfig", "unexpected null context in onEventBegin");
            return;
        }
        if (!isInitialized) {
            Log.d(LOGTAG, "init first!");
            return;
        }
        if (showReport)
            showToast("startEvent:" + eventID + "; tag:" + label);

        // The labelled timer uses startEvent(eventID, label), so it must be ended with the same
        // eventID and label.
        durationManager.startEvent(eventID, label);
        recordSaver.save(Key.eventType.onEventStart, eventID, new Date().getTime(), label);
    }

    public void onEventEnd(Context context, String eventID, String label) {
        if (context == null) {
            GHomeSDKClientLog.e("GHomeSDKLogConfig", "unexpected null context in onEventEnd");
            return;
        }
        if (!isInitialized) {
            Log.d(LOGTAG, "init first!");
            return;
        }
        if (showReport)
            showToast("endEvent:" + eventID + "; tag:" + label);

        long duration = durationManager.endEvent(eventID, label);
        recordSaver.save(Key.eventType.onEventEnd, eventID, new Date().getTime(), label, duration);
    }


    /**
     * The map is recorded only on the start event. The timer uses the same startEvent(eventID,
     * label) call as the labelled onEventStart, so either end method with the same label closes
     * it.
     */
    public void onKVEventStart(Context context, String eventID, Map<String, Object> map, String label) {
        if (context == null) {
            GHomeSDKClientLog.e("GHomeSDKLogConfig", "unexpected null context in onKVEventBegin");
            return;
        }
        if (!isInitialized) {
            Log.d(LOGTAG, "init first!");
            return;
        }
        if (showReport)
            showToast("startEvent:" + eventID + "; tag:" + label + "; data:" + toMapString(map));

        durationManager.startEvent(eventID, label);
        // The map goes to RecordSaver as given, with no timestamp fields added, unlike the onEvent
        // path.
        recordSaver.save(Key.eventType.onEventStart, eventID, new Date().getTime(), label, map);
    }

    public void onKVEventEnd(Context context, String eventID, String label) {
        if (context == null) {
            GHomeSDKClientLog.e("GHomeSDKLogConfig", "unexpected null context in onKVEventEnd");
            return;
        }
        if (!isInitialized) {
            Log.d(LOGTAG, "init first!");
            return;
        }
        if (showReport)
            showToast("endEvent:" + eventID + "; tag:" + label);

        long duration = durationManager.endEvent(eventID, label);
        recordSaver.save(Key.eventType.onEventEnd, eventID, new Date().getTime(), label, duration);
    }


    /**
     * The Context is not used. Only the string and the current time are saved.
     */
    public void reportError(Context context, String error) {
        if (!isInitialized) {
            Log.d(LOGTAG, "init first!");
            return;
        }
        recordSaver.saveError(error, new Date().getTime());
    }

    /**
     * This saves through the same saveError(Throwable, time) call as the crash handler's path, but
     * without passing the error on to another handler.
     */
    public void reportError(Context context, Throwable e) {
        if (!isInitialized) {
            Log.d(LOGTAG, "init first!");
            return;
        }
        recordSaver.saveError(e, new Date().getTime());
    }

    // 用户事件
    public void reportAppInfo(String action, String account, String param) {
        if (!isInitialized) {
            Log.d(LOGTAG, "init first!");
            return;
        }
        // The three strings are stored with the current time in milliseconds.
        recordSaver.saveAppInfo(new Date().getTime(), action, account, param);
    }

    // 设置开发者id
    public void setDeviceIdServer(String developerId) {
        if (!isInitialized) {
            Log.d(LOGTAG, "init first!");
            return;
        }
        // A developer id given before init is logged and dropped, not queued for later.
        recordSaver.saveDeviceIdServer(developerId);
    }

    public void setOaidKey(String oaid) {
        if (!isInitialized) {
            Log.d(LOGTAG, "init first!");
            return;
        }
        // A value given before init is likewise dropped.
        recordSaver.saveOaid(oaid);
    }

}
