/*
 * Typed static read and write helpers over one private SharedPreferences file. Each read returns
 * the given default when the key is absent. Each write opens an editor for a single key and
 * commits it before returning.
 */
package com.lanlaro.lite.sync;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefsHelper {

    public static int getInt(String key, int defaultValue, Context context) {
        SharedPreferences prefs = getPreferences(context);
        return prefs.getInt(key, defaultValue);
    }

    public static long getLong(String key, long defaultValue, Context context) {
        SharedPreferences prefs = getPreferences(context);
        return prefs.getLong(key, defaultValue);
    }

    private static SharedPreferences getPreferences(Context context) {
        // The file name is fixed, so every caller shares one store. Keys must not collide;
        // providers prefix theirs with their name.
        return context.getSharedPreferences("com.lanlaro_preferences", Context.MODE_PRIVATE);
    }

    public static String getString(String key, String defaultValue, Context context) {
        SharedPreferences prefs = getPreferences(context);
        // SharedPreferences throws ClassCastException if the key holds a value of another type.
        return prefs.getString(key, defaultValue);
    }

    public static boolean getBoolean(String key, boolean defaultValue, Context context) {
        SharedPreferences prefs = getPreferences(context);
        return prefs.getBoolean(key, defaultValue);
    }

    public static void putInt(String key, int value, Context context) {
        SharedPreferences prefs = getPreferences(context);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putInt(key, value);
        // commit writes synchronously on the calling thread, unlike apply.
        edit.commit();
    }

    public static void putLong(String key, long value, Context context) {
        SharedPreferences prefs = getPreferences(context);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putLong(key, value);
        edit.commit();
    }

    public static void putString(String key, String value, Context context) {
        SharedPreferences prefs = getPreferences(context);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString(key, value);
        edit.commit();
    }

    public static void putBoolean(String key, boolean value, Context context) {
        SharedPreferences prefs = getPreferences(context);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean(key, value);
        edit.commit();
    }
}
