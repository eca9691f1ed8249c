/*
 * Stand-in for the support library's ContextCompat, which no served artifact has: only the
 * member the SDK calls, handed on to the platform's own Context.getExternalFilesDirs.
 */
package android.support.v4.content;

import android.content.Context;

import java.io.File;

public class ContextCompat {

    public static File[] getExternalFilesDirs(Context context, String type) {
        // No fallback below API 19, unlike the support library's version.
        return context.getExternalFilesDirs(type);
    }
}
