/*
 * Shows short toasts, reusing the last Toast held by a weak reference and only setting its new
 * text.
 */
package com.tellanix.ghomelog.util;

import android.content.Context;
import android.widget.Toast;

import java.lang.ref.WeakReference;

public class ToastUtil {
    private static WeakReference<Toast> lastToast;

    public static void show(Context context, CharSequence text) {
        // A new toast is made when none exists yet or the old one was collected.
        if (lastToast == null || lastToast.get() == null) {
            Toast toast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
            toast.show();
            lastToast = new WeakReference<>(toast);
        } else {
            Toast toast = lastToast.get();
            toast.setText(text);
            toast.setDuration(Toast.LENGTH_SHORT);
            toast.show();
        }
    }
}
