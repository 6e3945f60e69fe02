/*
 * Forwards debug messages to Android's Log.d unchanged, with no filtering.
 */
package com.milerix.taxiparis.utils;

import android.util.Log;

public class APLog {
    public static void d(String tag, String logs)
    {
        Log.d(tag, logs);
    }
}
