/*
 * Wraps one private SharedPreferences file behind static read and write helpers, each of which
 * fetches the file afresh through the stored context. init must run first; until then
 * getPreferences returns null, which the helpers turn into the given default on reads and a silent
 * no-op on writes. Every write and remove commits synchronously on the calling thread.
 */
package com.milerix.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Static access to the one preferences file the SDK and the app share. Before init, reads give
 * their default and writes are dropped.
 */
public class APPrefUtils {

    public static final String PREF_NAME = "MileRixPreferences";

    private static Context context;

    public static void init(Context pContext) {
        // Keeping the application context stops the static field from holding an activity; the
        // passed context is used only when it has none. A null pContext throws here.
        context = pContext.getApplicationContext() != null ? pContext.getApplicationContext() : pContext;
    }

    public static SharedPreferences getPreferences() {
        // A new call on each access; the platform returns the same instance for the same name
        // within the process, so the helpers see each other's writes at once.
        return context == null ? null : context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    private static SharedPreferences.Editor edit() {
        SharedPreferences preferences = getPreferences();
        return preferences == null ? null : preferences.edit();
    }

    public static int readInteger(String key, int defValue) {
        SharedPreferences preferences = getPreferences();
        return preferences == null ? defValue : preferences.getInt(key, defValue);
    }

    public static void writeInteger(String key, int value) {
        SharedPreferences.Editor editor = edit();
        if (editor != null) {
            // commit writes to disk before returning, on the caller's thread; its boolean result
            // is not used.
            editor.putInt(key, value).commit();
        }
    }

    public static boolean readBoolean(String key, boolean defValue) {
        SharedPreferences preferences = getPreferences();
        return preferences == null ? defValue : preferences.getBoolean(key, defValue);
    }

    public static void writeBoolean(String key, boolean value) {
        SharedPreferences.Editor editor = edit();
        if (editor != null) {
            editor.putBoolean(key, value).commit();
        }
    }

    public static String readString(String key, String defValue) {
        SharedPreferences preferences = getPreferences();
        return preferences == null ? defValue : preferences.getString(key, defValue);
    }

    public static void writeString(String key, String value) {
        SharedPreferences.Editor editor = edit();
        if (editor != null) {
            editor.putString(key, value).commit();
        }
    }

    public static long readLong(String key, long defValue) {
        SharedPreferences preferences = getPreferences();
        return preferences == null ? defValue : preferences.getLong(key, defValue);
    }

    public static void writeLong(String key, long value) {
        SharedPreferences.Editor editor = edit();
        if (editor != null) {
            editor.putLong(key, value).commit();
        }
    }

    public static void remove(String key) {
        SharedPreferences.Editor editor = edit();
        if (editor != null) {
            editor.remove(key).commit();
        }
    }
}
