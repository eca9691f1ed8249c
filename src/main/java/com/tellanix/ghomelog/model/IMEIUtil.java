/*
 * Reads device identifiers (IMEI per slot, Android ID, supported ABIs) and caches each in a static
 * field, so after a non-null result the same value is returned for the rest of the process. From
 * Android 10 (API Q) on, both IMEI getters cache and return "". Without READ_PHONE_STATE they
 * return null and cache nothing, so a later call tries again. getDeviceIdAndroidId joins the IMEI
 * and Android ID with "-".
 */
package com.tellanix.ghomelog.model;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.lang.reflect.Method;

/**
* 设备IMEI及android id管理类，对应android独有
*/
public class IMEIUtil {
    /**
     * Null means not read yet; "" is a cached empty result that stops further lookups.
     */
    private static String imeiStr;
    private static String imei2Str;
    private static String android_id;
    private static String cpuStruct;

    public static boolean checkPermission(Context context, String permission) {
        PackageManager packageManager = context.getPackageManager();
        int result = packageManager.checkPermission(permission, context.getPackageName());
        return (result == PackageManager.PERMISSION_GRANTED);
    }

    public static String  getImei2(Context context){
        if(imei2Str != null){
            return imei2Str;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            imei2Str = "";
            return imei2Str;
        }
        TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        if (checkPermission(context, Manifest.permission.READ_PHONE_STATE)) {
            try {
                if(telephonyManager != null){
                    // Calls getDeviceId(int) by reflection with slot index 1, the second slot.
                    Method method = telephonyManager.getClass().getMethod("getDeviceId",int.class);
                    imei2Str = (String)method.invoke(telephonyManager,1);
                    Log.d("IEIUtil", "getImei2 called : " + imei2Str);
                }
                if (imei2Str == null) imei2Str = "";
                return imei2Str;
            } catch (Exception e) {
                e.printStackTrace();

            }
        }else{
            // Nothing is cached without the permission, so callers must handle a null return.
            imei2Str = null;
        }

        return imei2Str;
    }


    public static String getImei(Context context) {
        if (imeiStr != null) {
            return imeiStr;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            //android 10 起无法通过api获取imei
            imeiStr = "";
            return imeiStr;
        }

        TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        if (checkPermission(context, Manifest.permission.READ_PHONE_STATE)) {
            try {
                if(telephonyManager != null){
                    imeiStr = telephonyManager.getDeviceId();
                    Log.d("IEIUtil", "getImei called : " + imeiStr);
                }
                if (imeiStr == null) imeiStr = "";
                return imeiStr;
            } catch (Exception e) {
                e.printStackTrace();

            }
        }else{
            imeiStr = null;
        }

        return imeiStr;
    }

    public static String getAndroidId(Context context) {
        if (android_id!=null) {
            return android_id;
        }

        try {
            // The "" + prefix turns a null ANDROID_ID into the text "null", which is then cached;
            // an exception instead returns "" without caching.
            android_id = "" + Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            Log.d("IEIUtil", "getAndroidId called : " + android_id);
            return android_id;
        } catch (Exception e) {
            Log.d("IEIUtil", "getAndroidId called error: " + e);
            return "";
        }
    }

    public static String getDeviceIdAndroidId(Context context){
        return getDeviceIdAndroidId(context,false);
    }

    public static String getDeviceIdAndroidId(Context context, boolean aIsDev){
        // With aIsDev true the empty branch falls through and "" is returned.
        if (aIsDev){

        }else {
            // A null IMEI counts as "", so on API 29+ an Android ID of "abc" gives "-abc".
            String dId = (getImei(context) == null ? "" : getImei(context)) + "-" + getAndroidId(context);
            Log.d("IEIUtil", "getDeviceIdAndroidId result: " + dId);
            return dId;
        }
        Log.d("IEIUtil", "getDeviceIdAndroidId result: " + "");
        return "";
    }
    public static String getCPUStruct() {
        if (cpuStruct != null) {
            return cpuStruct;
        }

        // Each ABI is followed by ';', e.g. arm64-v8a and armeabi-v7a give
        // "arm64-v8a;armeabi-v7a;"; the result is cached after the first call.
        String[] supported_abis = Build.SUPPORTED_ABIS;
        StringBuilder stringBuilder = new StringBuilder();
        for (int i = 0; i < supported_abis.length; ++i) {
            stringBuilder.append(supported_abis[i]).append(';');
        }

        cpuStruct = stringBuilder.toString();
        return cpuStruct;
    }

    /**
     * Returns "" for any context.
     */
    public static String getMac(Context context) {
        return "";
    }

    public static String getOSVersion(){
        return Build.VERSION.RELEASE;
    }
}
