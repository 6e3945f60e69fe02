/*
 * Checks for a newer app version and shows an update message when one exists. start waits through
 * startWhenReady, fetches the version object and compares its "version" with the configured app
 * version through isNewer. Only when the server's version is greater and an activity is present
 * does showMessage get the message and the url. When the message is missing, the version text is
 * shown instead.
 */
package com.milerix.manager.version;

import android.app.Activity;

import com.milerix.MileRixModuleManagerBase;
import com.milerix.manager.ws.OnAPWSCallListener;
import com.milerix.manager.ws.wsrequest.APWSRequest;

import org.json.JSONObject;

/**
 * The version module: asks the SDK host for the app's latest version ({"version", "message",
 * "url"}) and, when it is newer than the configured one, offers the update link.
 */
public class APVersionManager extends MileRixModuleManagerBase {

    public static final String VERSION_ACTION = "/v4/sdk/version/";

    public static void start(int delay) {
        startWhenReady(delay, new Runnable() {
            @Override
            public void run() {
                requestSdkObject(VERSION_ACTION, new OnAPWSCallListener<JSONObject>() {
                    @Override
                    public void onResponse(APWSRequest request, JSONObject response) {
                        Activity activity = getActivity();
                        String latest = response.optString("version");
                        if (activity != null && isNewer(latest, getLocalConfiguration().getAppVersion())) {
                            showMessage(activity, null, response.optString("message", latest), response.optString("url"));
                        }
                    }
                });
            }
        });
    }

    /** Compares dotted versions part by part as numbers: "1.10" is newer than "1.9". */
    static boolean isNewer(String latest, String current) {
        String[] latestParts = latest.split("\\.");
        // A null current version counts as all zeros, so any latest with a non-zero part is newer.
        String[] currentParts = current == null ? new String[0] : current.split("\\.");
        for (int i = 0; i < Math.max(latestParts.length, currentParts.length); i++) {
            // Missing parts count as 0, so "1.2" against "1.2.0" is equal and gives false.
            int latestPart = i < latestParts.length ? parse(latestParts[i]) : 0;
            int currentPart = i < currentParts.length ? parse(currentParts[i]) : 0;
            if (latestPart != currentPart) {
                return latestPart > currentPart;
            }
        }
        return false;
    }

    private static int parse(String part) {
        try {
            // Non-digits are stripped first, so "3b" reads as 3; a part with no digits, or too
            // large for an int, becomes 0.
            return Integer.parseInt(part.replaceAll("\\D", ""));
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
