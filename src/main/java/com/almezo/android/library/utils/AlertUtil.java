/*
 * Shows a short toast, and does nothing when the context is null.
 */
package com.almezo.android.library.utils;

import android.content.Context;
import android.widget.Toast;

/**
 * 提示
 */
public class AlertUtil {

    public static void showToast(Context context, String msg) {
        if (context != null) {
            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
        }
    }
}
