package com.milerix.util;

import java.util.UUID;

/**
 * The id that tells this installation apart on the SDK host: made once, then kept in preferences.
 */
public class APDeviceUtils {

    private static final String PREFS_KEY = "PREFS_DEVICE_UID";
    private static String deviceUID;

    public static synchronized String getDeviceUID() {
        if (deviceUID == null) {
            deviceUID = APPrefUtils.readString(PREFS_KEY, null);
            if (deviceUID == null) {
                deviceUID = UUID.randomUUID().toString();
                APPrefUtils.writeString(PREFS_KEY, deviceUID);
            }
        }
        return deviceUID;
    }
}
