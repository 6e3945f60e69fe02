/*
 * Collects device, app, locale and state values into an ordered map of strings and sends it to the
 * SDK devices endpoint, and separately patches that endpoint with the advertising id. The Context
 * overload fills the map group by group, then passes it to the method-and-map overload. That
 * overload sets caching by HTTP method and hands the request to APWSManager. The advertising id is
 * looked up on a background thread, and its PATCH is issued from onPostExecute only when an id
 * came back.
 */
package com.milerix.manager.device;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.milerix.MileRixModuleManagerBase;
import com.milerix.manager.device.bean.APDevice;
import com.milerix.manager.log.APLog;
import com.milerix.manager.ws.APWSManager;
import com.milerix.manager.ws.wsrequest.APWSStringRequest;
import com.milerix.util.APNotificationsUtils;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.util.LinkedHashMap;
import java.util.TimeZone;

public class APDeviceManager extends MileRixModuleManagerBase
{
    private static final String TAG = APDeviceManager.class.getName();

    /**
     * Each optional group of keys has its own try block, so a failure drops only that group's keys
     * and the POST is still sent with the rest.
     */
    public static void sendDeviceInformations(Context context)
    {
        LinkedHashMap<String, String> params = new LinkedHashMap<>();

        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        params.put("manufacturer", Build.MANUFACTURER);
        params.put("model", Build.MODEL);
        params.put("name", Build.DEVICE);
        params.put("os", "android");
        params.put("os_version", Build.VERSION.RELEASE);
        params.put("sdkversion", "4.5.7");

        try
        {
            // getRawOffset is in milliseconds and ignores daylight saving, so this sends whole
            // seconds from UTC: UTC+1 gives 3600000 / 1000 = 3600, and UTC-5 gives -18000.
            params.put("fuseau", String.valueOf(TimeZone.getDefault().getRawOffset() / 1000));
        }
        catch(Exception e)
        {
           APLog.printError(TAG, e);
        }

        try
        {
            // Both keys fall back to N/A together, so if only the app name lookup fails, the
            // version already read on this line is overwritten with N/A as well.
            params.put("appversion", getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0).versionName);
            params.put("appname", getLocalConfiguration().getAppName());
        }
        catch(Exception e)
        {
            params.put("appversion", "N/A");
            params.put("appname", "N/A");

            APLog.printAPLog(APLog.Level.WARN, APDeviceManager.class, "Can't get app informations");
        }

        try
        {
            params.put("lang", getContext().getResources().getConfiguration().locale.getLanguage());
            // lang is stored before the carrier is read, so a carrier failure, including a null
            // TelephonyManager, keeps lang and simply leaves carrier out.
            params.put("carrier", manager.getNetworkOperatorName());
        }
        catch(Exception e)
        {
            APLog.printAPLog(APLog.Level.WARN, APDeviceManager.class, "Can't get lang or carrier");
        }

        APDevice device = APDevice.getCurrent(context);

        // Unlike the groups around it, this is not wrapped in a try, so an exception here ends the
        // method before any request is made.
        params.put("push_enabled", String.valueOf(APNotificationsUtils.isNotificationEnabled(getContext())));

        try
        {
            params.put("deviceumachine", device.getManufacturer() + " / " + device.getModel());
            params.put("devicename", device.getName());
            params.put("deviceversion", device.getModelVersion());
        }
        catch(Exception e)
        {
            APLog.printAPLog(APLog.Level.WARN, APDeviceManager.class, "Can't get devicename");
        }

        ObjectMapper mapper = new ObjectMapper();

        try
        {
            // The map holds only strings, so components and current state go in as JSON text; only
            // JsonProcessingException is caught here.
            params.put("components", mapper.writeValueAsString(device.getComponents()));
        }
        catch(JsonProcessingException e)
        {
            APLog.printAPLog(APLog.Level.WARN, APDeviceManager.class, "Can't get components");
        }

        try
        {
            params.put("current_state", mapper.writeValueAsString(device.getCurrentState()));
        }
        catch(JsonProcessingException e)
        {
            APLog.printAPLog(APLog.Level.WARN, APDeviceManager.class, "Can't get current state");
        }

        sendDeviceInformations(APWSManager.HttpMethod.POST, params);
    }

    public static void sendDeviceInformations(APWSManager.HttpMethod method, LinkedHashMap<String, String> params)
    {
        APWSStringRequest request = new APWSStringRequest(method, "/v4/sdk/devices/");
        request.setPostParams(params);
        request.setIsSdkRequest(true);

        // PATCH requests turn on the local cache, with a max age taken from the online device
        // configuration; every other method turns off the local cache and both local fallbacks.
        if(method.equals(APWSManager.HttpMethod.PATCH))
        {
            request.setCacheMaxAge(getOnlineConfiguration().getComponents().getDevice().getTimeoutPatch());
            request.setUseLocalCache(true);
        }
        else
        {
            request.setUseLocalOnError(false);
            request.setUseLocalIfNoChange(false);
            request.setUseLocalCache(false);
        }

        APLog.printAPLog(TAG, "Send device information");
        APWSManager.doRequest(request);
    }

    public static void sendGaidInformations(final Context context)
    {
        APLog.printAPLog(TAG, "Send GAID");

        final LinkedHashMap<String, String> map = new LinkedHashMap<>();

        // Play services refuses the advertising id lookup on the main thread, so it runs in
        // doInBackground and the result comes back to onPostExecute on the UI thread.
        new AsyncTask<Void, Void, String>()
        {
            @Override
            protected String doInBackground(Void... voids)
            {
                AdvertisingIdClient.Info adInfo = null;

                try
                {
                    adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
                }
                catch(GooglePlayServicesNotAvailableException e)
                {
                    e.printStackTrace();
                }
                catch(GooglePlayServicesRepairableException e)
                {
                    e.printStackTrace();
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }

                // If the lookup failed, adInfo is null and getId throws; that is caught, so a null
                // id is returned instead of the task failing.
                String advertiseId = null;

                try
                {
                    advertiseId = adInfo.getId();
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }

                return advertiseId;
            }

            @Override
            protected void onPostExecute(String advertiseId)
            {
                // The idents value is a JSON object written as a string. Without an id (no Play
                // services, or the lookup failed) nothing is sent.
                if (advertiseId == null) {
                    return;
                }
                map.put("idents", "{\"gaid\":\"" + advertiseId + "\"}");

                // This PATCH map carries the idents key alone, not the full device payload.
                sendDeviceInformations(APWSManager.HttpMethod.PATCH, map);
            }
        }.execute();
    }
}
