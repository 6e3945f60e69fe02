/*
 * Asks the user at runtime for the notification permission only when three things hold: the device
 * runs API 33 or later, the app's manifest lists the permission, and it is not granted yet. The
 * wanted list is filtered against the permissions the package manager reports for this package,
 * and one system request goes out with REQUEST_CODE, whose answer reaches the activity's
 * permission-result callback.
 */
package com.milerix.util;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Runtime permissions the SDK itself needs: the notification permission for pushes, on Android 13
 * and later, when the app declares it.
 */
public class APPermissionUtils {

    /**
     * Handed back to the activity's permission-result callback so the app can tell this request
     * from its own.
     */
    public static final int REQUEST_CODE = 4242;

    /** @return true when a permission request was issued. */
    public static boolean requestSdkPermissions(Activity activity) {
        List<String> wanted = new ArrayList<>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            wanted.add(Manifest.permission.POST_NOTIFICATIONS);
        }
        List<String> toAsk = new ArrayList<>();
        try {
            PackageInfo info = activity.getPackageManager()
                    .getPackageInfo(activity.getPackageName(), PackageManager.GET_PERMISSIONS);
            List<String> declared = info.requestedPermissions == null
                    ? new ArrayList<String>() : Arrays.asList(info.requestedPermissions);
            for (String permission : wanted) {
                if (declared.contains(permission)
                        && ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                    toAsk.add(permission);
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            // The app's own package should always be found, but if the lookup fails nothing is
            // asked.
            return false;
        }
        if (toAsk.isEmpty()) {
            return false;
        }
        ActivityCompat.requestPermissions(activity, toAsk.toArray(new String[0]), REQUEST_CODE);
        return true;
    }
}
