/*
 * Static entry point of the SDK: each lifecycle, page, event and error method forwards its
 * arguments to one shared RealAgent instance. init must run first: it fills in the upload
 * addresses and app ids in GHomeSDKLogConfig, adds the package name and version to the caller's
 * parameter map and hands that map to the agent. Only an init that gets through all its steps
 * marks the SDK as initialized. The remaining setters change process-wide static state.
 */
package com.tellanix.ghomelog;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.Fragment;
import android.util.Log;

import java.util.Map;

public class GHomeSDKLog {

    private static String TAG = "GHomeSDKLog";

    /**
     * Written by both setLoggingEnabled and setDebug and read through isDebug.
     */
    private static boolean debug = false;

    /**
     * Created when the class loads, so the forwarding methods reach the same agent whether or not
     * init has run.
     */
    private static final RealAgent agent = new RealAgent();
    private static boolean isInitialized = false;

    public static void init(Context context, final String gurl, Map<String, Object> param) {
        Log.d(TAG, "init");

        // All three upload addresses (normal, error and ANR) are set to the one given URL before
        // param is checked.
        setReportUrl(gurl,gurl,gurl);

        // With no param the agent is not initialized and isInitialized stays false, though the
        // URLs above have already changed.
        if (param == null) {
            return;
        }

        // param must map appId and gameId to Integer values; a missing key throws when the null is
        // unboxed into the int field, and any other type fails the cast.
        GHomeSDKLogConfig.RAPP_ID = (Integer) param.get("appId");
        GHomeSDKLogConfig.GAPP_ID = (Integer) param.get("gameId");
        // The caller's map is changed in place and passed on, so the added entries are visible to
        // the caller afterwards.
        param.put("packageName", context.getPackageName());
        try {
            // If the package cannot be found, NameNotFoundException is caught and appVersion is
            // left out of param.
            if (context.getPackageManager() != null && context.getPackageManager().getPackageInfo(context.getPackageName(), 0) != null) {
                param.put("appVersion",
                        context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
            }
        } catch (PackageManager.NameNotFoundException e) {
        }

        agent.init(context, param);

        // Set only after agent.init returns, so an exception from it leaves the flag false.
        isInitialized = true;
    }

    /**
     * The parameters go in order to UPLOAD_URL, UPLOAD_ERROR_URL_PREFIX and UPLOAD_URL_ANR;
     * calling this after init replaces the addresses that init set.
     */
    public static void setReportUrl(String prodUrl,String errorUrl, String rsdkErrorUrl) {
        GHomeSDKLogConfig.UPLOAD_URL = prodUrl;
        GHomeSDKLogConfig.UPLOAD_ERROR_URL_PREFIX = errorUrl;
        GHomeSDKLogConfig.UPLOAD_URL_ANR = rsdkErrorUrl;
    }

    public static boolean isIsInitialized() {
        return isInitialized;
    }

    public static void setLoggingEnabled(boolean enable) {
        debug = enable;
    }

    public static void showReport(boolean report){
        // Sets a static flag on RealAgent rather than going through the agent instance.
        RealAgent.setShowReport(report);
    }

    public static boolean isDebug() {
        return debug;
    }

    public static void setDebug(boolean debug) {
        GHomeSDKLog.debug = debug;
    }

    public static void onCreate(Activity context) {
        agent.onCreate(context);
    }

    public static void onCreate(Activity context, Map<String, Object> param) {
        agent.onCreate(context, param);
    }

    public static void onCreate(Fragment fragment) {
        agent.onCreate(fragment);
    }

    public static void onCreate(Fragment fragment, Map<String, Object> param) {
        agent.onCreate(fragment, param);
    }

    public static void onDestroy(Activity context) {
        agent.onDestroy(context);
    }

    public static void onDestroy(Activity context, Map<String, Object> param) {
        agent.onDestroy(context, param);
    }

    public static void onDestroy(Fragment fragment) {
        agent.onDestroy(fragment);
    }

    public static void onDestroy(Fragment fragment, Map<String, Object> param) {
        agent.onDestroy(fragment, param);
    }


    public static void onResume(Activity context) {
        agent.onResume(context);
    }

    public static void onResume(Activity context, Map<String, Object> param) {
        agent.onResume(context, param);
    }

    public static void onResume(Fragment context) {
        agent.onResume(context);
    }

    public static void onResume(Fragment context, Map<String, Object> param) {
        agent.onResume(context, param);
    }

    public static void onPause(Activity context) {
        agent.onPause(context);
    }

    public static void onPause(Activity context, Map<String, Object> param) {
        agent.onPause(context, param);
    }

    public static void onPause(Fragment context) {
        agent.onPause(context);
    }

    public static void onPause(Fragment context, Map<String, Object> param) {
        agent.onPause(context, param);
    }

    public static void onPageStart(String pageName) {
        // With one argument, the page name is also used as the title.
        onPageStart(pageName, pageName);
    }

    public static void onPageStart(String pageTitle, String pageName) {
        agent.onPageStart(pageTitle, pageName);
    }

    public static void onPageEnd(String pageName) {
        agent.onPageEnd(pageName);
    }

    public static void onPageEnd(String pageTitle, String pageName) {
        agent.onPageEnd(pageTitle, pageName);
    }

    public static void onEvent(Context context, String eventName) {
        agent.onEvent(context, eventName);
    }

    public static void onEvent(Context context, String eventName, String label) {
        agent.onEvent(context, eventName, label);
    }

    public static void onEvent(Context context, String eventName, Map<String, Object> map) {
        agent.onEvent(context, eventName, map);
    }

    /**
     * context is not passed on, so this overload behaves like onEvent(eventName, map,
     * canGetDeviceIdInfo).
     */
    public static void onEvent(Context context, String eventName, Map<String, Object> map , boolean canGetDeviceIdInfo) {
        agent.onEvent(eventName, map,canGetDeviceIdInfo);
    }

    public static void onEvent(String eventName, Map<String, Object> map , boolean canGetDeviceIdInfo) {
        agent.onEvent(eventName, map, canGetDeviceIdInfo);
    }

    public static void onEvent(Context context, String eventName, String label, Map<String, Object> map) {
        agent.onEvent(context, eventName, label, map);
    }

    public static void onEventStart(Context context, String eventName) {
        agent.onEventStart(context, eventName);
    }

    public static void onEventEnd(Context context, String eventName) {
        agent.onEventEnd(context, eventName);
    }

    public static void onEventStart(Context context, String eventName, String label) {
        agent.onEventStart(context, eventName, label);
    }

    public static void onEventEnd(Context context, String eventName, String label) {
        agent.onEventEnd(context, eventName, label);
    }

    public static void onKVEventStart(Context context, String eventName, Map<String, Object> map, String label) {
        agent.onKVEventStart(context, eventName, map, label);
    }

    public static void onKVEventEnd(Context context, String eventName, String label) {
        agent.onKVEventEnd(context, eventName, label);
    }

    public static void reportError(Context context, String errorInfo) {
        agent.reportError(context, errorInfo);
    }

    public static void reportError(Context context, Throwable e) {
        agent.reportError(context, e);
    }

    public static void reportAppInfo(String appId, String appVersion, String appMarket) {
        agent.reportAppInfo(appId, appVersion, appMarket);
    }

    public static void setDeviceIdServer(String deviceIdServer) {
        agent.setDeviceIdServer(deviceIdServer);
    }

    public static void setOaidKey(String oaid) {
        agent.setOaidKey(oaid);
    }

}
