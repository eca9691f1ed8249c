package com.tellanix.ghomelog.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkChecker {

    private static NetworkInfo getActiveNetworkInfo(Context context) {
        if (context == null) {
            return null;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service and no active network both count as no network: offline,
        // with an empty type name.
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    /**
     * True when no network is connected. A null context is left to the caller's own check.
     */
    public static boolean isOffline(Context context) {
        // A null context reports online here, while getNetTypeName gives "" for it.
        if (context == null) {
            return false;
        }
        NetworkInfo info = getActiveNetworkInfo(context);
        return info == null || !info.isConnected();
    }

    /**
     * The active network's type name, such as "WIFI" or "MOBILE"; "" without one.
     */
    public static String getNetTypeName(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        return info == null ? "" : info.getTypeName();
    }
}
