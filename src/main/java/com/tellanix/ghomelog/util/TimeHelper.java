/*
 * Formats epoch milliseconds as timestamp text in the device's default time zone.
 */
package com.tellanix.ghomelog.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TimeHelper {

    /**
     * For example 2026-12-12T05:23:59.000+0000, in the device's time zone.
     */
    public static String getISO8601Timestamp(long timeMillis) {
        // A fresh SimpleDateFormat on each call keeps that non-thread-safe class from being shared
        // between threads.
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US).format(new Date(timeMillis));
    }

    /**
     * For example 2026-12-12 05:23:59.
     */
    public static String longToTimeString(long timeMillis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(timeMillis));
    }
}
