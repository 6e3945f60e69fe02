/*
 * Builds request URLs in a query-string form in which every parameter value is Base64-encoded with
 * APBase64. The app key, device id and action always come first, followed by the optional format
 * and the extra arguments, and the string ends with "&noencode=1". Default domains are derived
 * from the app name in the local configuration.
 */
package com.milerix.manager.ws;

import com.milerix.MileRixManager;
import com.milerix.manager.conf.APLocalConfiguration;
import com.milerix.util.APBase64;
import com.milerix.util.APDeviceUtils;

import java.util.LinkedHashMap;
import java.util.Map;

@Deprecated
public class APBaseUrl {
    public static String getBaseUrl(String action, Map<String, String> argMap, String format) {
        return getBaseUrlWithCustomDomain(getDefaultDomain(), action, argMap, format);
    }

    public static String getBaseUrlWithCustomDomain(String domain, String action, Map<String, String> argMap, String format) {
        String url = "";

        // url starts without a leading "?" or "&", because each domain string already ends in "&".
        url = "key=" + APBase64.encodeStrtoStr(MileRixManager.getInstance().getLocalConfiguration().getAppKey());

        url += "&deviceuid=" + APBase64.encodeStrtoStr(APDeviceUtils.getDeviceUID());

        url += "&action=" + APBase64.encodeStrtoStr(action);

        if (format != null) {
            url += "&format=" + APBase64.encodeStrtoStr(format);
        }

        if (argMap != null && argMap.size() > 0) {
            for (String key : argMap.keySet()) {
                // Only the values are encoded, and the keys are added as they are.
                url += "&" + key + "=" + APBase64.encodeStrtoStr(argMap.get(key));

            }
        }
        url += "&noencode=1";

        // A null domain falls back to the default app domain.
        if (domain == null) {
            domain = getDefaultDomain();
        }

        return domain + url;
    }



    /**
     * Returns an ordered copy that keeps the keys in the argument's iteration order, with each
     * value replaced by its Base64 form. A null map gives null.
     */
    public static LinkedHashMap<String, String> convertMapValuesToBase64(Map<String, String> argMap){

        if (argMap == null) {
            return null;
        }

        LinkedHashMap<String, String> linkedMap=new LinkedHashMap<>();
        for(String key : argMap.keySet()){
            linkedMap.put(key,argMap.get(key));
        }

        for (String key : argMap.keySet()) {
            linkedMap.put(key, APBase64.encodeStrtoStr(argMap.get(key)));
        }

        return linkedMap;
    }


    public static String getDefaultDomain() {
        APLocalConfiguration conf = MileRixManager.getInstance().getLocalConfiguration();
        // Dots are removed from the app version before encoding, so "1.2.3" is sent encoded as
        // "123".
        return "https://" + conf.getAppName() + ".apnl.ws/?version=" + APBase64.encodeStrtoStr(conf.getAppVersion().replace(".", "")) + "&";
    }

    public static String getSDKDomaine(){
        APLocalConfiguration conf = MileRixManager.getInstance().getLocalConfiguration();
        return "https://sdk-" + conf.getAppName() + ".apnl.ws/?sdkversion=" + APBase64.encodeStrtoStr("4.5.7") + "&";
    }
}
