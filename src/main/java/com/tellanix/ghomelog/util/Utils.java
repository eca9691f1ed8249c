/*
 * Helpers that turn null strings into "" and unparseable numbers into 0.
 */
package com.tellanix.ghomelog.util;

public class Utils {

    public static String getStringDefaultEmpty(String value) {
        return value == null ? "" : value;
    }

    /**
     * 0 when the text is not a number.
     */
    public static int str2Int(String value) {
        try {
            // Trimming lets " 12 " parse as 12; null or overflowing text also yields 0.
            return Integer.parseInt(value.trim());
        } catch (Exception e) {
            return 0;
        }
    }
}
