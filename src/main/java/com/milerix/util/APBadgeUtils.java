/*
 * Keeps a badge count in preferences under one key and broadcasts each new value. addOneBadge and
 * removeOneBadge read the stored count, step it and pass it to setBadge. setBadge writes first and
 * broadcasts after, so the stored count changes even when no broadcast can be sent.
 */
package com.milerix.util;

import android.content.Context;
import android.content.Intent;

/**
 * The count of unread pushes shown on the app icon: kept in preferences and announced to
 * launchers that read the BADGE_COUNT_UPDATE broadcast.
 */
public class APBadgeUtils {

    private static final String PREFS_KEY = "PREFS_BADGE_COUNT";

    public static void addOneBadge(Context context) {
        setBadge(context, APPrefUtils.readInteger(PREFS_KEY, 0) + 1);
    }

    public static void removeOneBadge(Context context) {
        // Floors at 0, so removing from 0 stays 0.
        setBadge(context, Math.max(0, APPrefUtils.readInteger(PREFS_KEY, 0) - 1));
    }

    public static void clearBadge(Context context) {
        setBadge(context, 0);
    }

    private static void setBadge(Context context, int count) {
        APPrefUtils.writeInteger(PREFS_KEY, count);
        if (context == null) {
            return;
        }
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // Without a launcher component there is no class name to send, so nothing is broadcast.
        if (launch == null || launch.getComponent() == null) {
            return;
        }
        Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
        intent.putExtra("badge_count", count);
        intent.putExtra("badge_count_package_name", context.getPackageName());
        intent.putExtra("badge_count_class_name", launch.getComponent().getClassName());
        context.sendBroadcast(intent);
    }
}
