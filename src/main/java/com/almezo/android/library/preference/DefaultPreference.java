/*
 * Static helpers over the app's default SharedPreferences. Each write goes through apply, which
 * updates the in-memory values at once and writes them to disk asynchronously.
 */
package com.almezo.android.library.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * 默认配置存储, over the default SharedPreferences.
 */
public class DefaultPreference {

    /**
     * Looks up the default preferences again on every call, using the given context.
     */
    private static SharedPreferences get(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * An unset key reads as "".
     */
    public static String getString(Context context, String key) {
        return get(context).getString(key, "");
    }

    public static void putString(Context context, String key, String value) {
        get(context).edit().putString(key, value).apply();
    }

    /**
     * defValue is returned only when the key is unset.
     */
    public static boolean getBoolean(Context context, String key, boolean defValue) {
        return get(context).getBoolean(key, defValue);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        get(context).edit().putBoolean(key, value).apply();
    }

    public static void remove(Context context, String key) {
        get(context).edit().remove(key).apply();
    }
}
