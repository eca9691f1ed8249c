/*
 * Hands out the SDK's private SharedPreferences file and an editor for it; callers must apply or
 * commit edits themselves, and context must not be null.
 */
package com.tellanix.ghomelog.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SDK唯一的SharedPreferences文件
 */
public class SPUtils {

    private static final String SP_NAME = "ghome_sdk_log";

    public static SharedPreferences getGAgentSP(Context context) {
        return context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    }

    public static SharedPreferences.Editor getEditor(Context context) {
        return getGAgentSP(context).edit();
    }
}
