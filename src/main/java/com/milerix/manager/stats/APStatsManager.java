/*
 * Keeps usage statistics for app sessions, custom events and screen-to-screen paths, and posts
 * them to the stats endpoint. Each statistic is stored as the text of a small JSON array, first in
 * the static in-memory lists and then, through saveArrays, in preferences under
 * "PREFS_STATS_ARRAY_" plus the category key. processStartStats must run before processEndStats,
 * because the end step only records a session when a start timestamp is stored. sendStats posts
 * everything held in preferences. A response from the server clears that stored data, while an
 * error puts it back into the lists and saves it again when no session is open.
 */
package com.milerix.manager.stats;

import com.milerix.MileRixModuleManagerBase;
import com.milerix.manager.log.APLog;
import com.milerix.manager.ws.APWSManager;
import com.milerix.manager.ws.OnAPWSCallListener;
import com.milerix.manager.ws.wsrequest.APWSRequest;
import com.milerix.manager.ws.wsrequest.APWSStringRequest;
import com.milerix.util.APNetworkUtils;
import com.milerix.util.APPrefUtils;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class APStatsManager extends MileRixModuleManagerBase {
    /**
     * Pending lines not yet written to preferences, one JSON-array text per entry. saveArrays
     * replaces these lists with new ones, so any reference to an older list no longer sees new
     * entries.
     */
    public static List<String> openArray = new ArrayList<>();
    public static List<String> eventArray = new ArrayList<>();
    public static List<String> parcoursArray = new ArrayList<>();

    /**
     * Each key is used both as the preference suffix and as the property name in the data that is
     * sent.
     */
    private static final String KEY_OPEN = "open";
    private static final String KEY_EVENT = "event";
    private static final String KEY_PARCOURS = "parcours";

    /* SEND */

    /*
    * Send stats to Apps Panel when a connection is available
    */
    public static void sendStats() {
        // Send stat session
        if(APNetworkUtils.isConnected(getContext())) {
            // When there is no connection nothing happens, and the stored stats wait for a later
            // call.
            sendSavedStats();
        }
    }

    private static void sendSavedStats() {
        // The data parameter is the session array built from preferences, and last_requests
        // carries APWSManager's request stack.
        APWSStringRequest wsRequest = new APWSStringRequest(APWSManager.HttpMethod.POST, "/v4/sdk/stat/");
        wsRequest.setIsSdkRequest(true);
        wsRequest.setOnAPWSCallListener(mOnStatsResultListener);
        wsRequest.addPostParam("data", APStatsManager.makeSessionJSONArray());
        wsRequest.addPostParam("last_requests", APWSManager.getStackJSON());
        // All three local-cache options are switched off for this request.
        wsRequest.setUseLocalOnError(false);
        wsRequest.setUseLocalIfNoChange(false);
        wsRequest.setUseLocalCache(false);
        APWSManager.doRequest(wsRequest);
    }

    private static OnAPWSCallListener<String> mOnStatsResultListener = new OnAPWSCallListener<String>() {

        @Override
        public void onResponse(APWSRequest request, String response) {
            APLog.printAPLog(APStatsManager.class, response);
            // Only the stored copies are reset. Lines still held in the in-memory lists are kept
            // for the next save.
            APStatsManager.clearSavedArrays();
        }

        @Override
        public void onNoConnection(APWSRequest request, String content, long cacheTimestamp) {
            super.onNoConnection(request, content, cacheTimestamp);
        }

        @Override
        public void onError(APWSRequest request, int errorCode, String response) {
            super.onError(request, errorCode, response);
            APLog.printAPLog(APStatsManager.class, "Fail sending stats : new attempt at the next launch");
            // Add saved values to not loose them
            openArray.addAll(APStatsManager.loadArray(KEY_OPEN));
            eventArray.addAll(APStatsManager.loadArray(KEY_EVENT));
            parcoursArray.addAll(APStatsManager.loadArray(KEY_PARCOURS));
            // Save again the stats values when no session is running
            if(!APStatsManager.isStarted() && !APStatsManager.isStopped()) {
                APStatsManager.saveArrays();
            }
        }
    };


    /* OPEN APP EVENT */

    /*
    * Process stats when app open
    */
    public static void processStartStats() {
        // Load stats arrays saved in prefs
        openArray.addAll(APStatsManager.loadArray(KEY_OPEN));
        eventArray.addAll(APStatsManager.loadArray(KEY_EVENT));
        parcoursArray.addAll(APStatsManager.loadArray(KEY_PARCOURS));
        // Timestamps are in seconds, and a value of 0 means that no session has started.
        APPrefUtils.writeLong("start_timestamp", System.currentTimeMillis() / 1000);
    }

    /* CLOSE APP EVENT */

    /*
    * Process stats when app close
    */
    public static void processEndStats() {
        // registerOpenInMileRix also resets both timestamps to 0, so a second end call without a
        // new start only logs a message.
        if(isStarted()) {
            APPrefUtils.writeLong("stop_timestamp", System.currentTimeMillis() / 1000);
            registerOpenInMileRix();

        } else {
            APLog.printAPLog(APStatsManager.class, "Can't stop stats before it start !");
        }
        // SAVE STATS SESSION.
        saveArrays();
    }

    private static boolean isStarted() {
        return APPrefUtils.readLong("start_timestamp", 0) != 0;
    }

    private static boolean isStopped() {
        return APPrefUtils.readLong("stop_timestamp", 0) != 0;
    }

    public static long getStartTime() {
        return APPrefUtils.readLong("start_timestamp", 0);
    }

    /**
     * Returns the number of seconds since the stored start, or 0 when none is stored. For example,
     * a start of 1000 and a time now of 1060 give 60.
     */
    public static long getSessionDuration() {
        long nowTimestamp = System.currentTimeMillis() / 1000;
        long startTimestamp = getStartTime();
        if(startTimestamp == 0) {
            return 0;
        }
        else {
            return nowTimestamp-startTimestamp;
        }
    }

    /* TECH */

    /*
    * Process stats & save in stats array
    */
    private static void registerOpenInMileRix() {
        long stopTimestamp = APPrefUtils.readLong("stop_timestamp", 0);
        long startTimestamp = APPrefUtils.readLong("start_timestamp", 0);
        // The line is [start, stop], for example "[1000,1060]".
        APStatsManager.openArray.add(formatJSONOpenline(startTimestamp, stopTimestamp));
        APPrefUtils.writeLong("stop_timestamp", 0);
        APPrefUtils.writeLong("start_timestamp", 0);
    }

    /*
    * Process events stats & save in stats event array
    */
    public static void registerEventInMileRix(String eventName) {
        // The event line is [timestamp as a string, name].
        eventArray.add(formatJSONEventline(eventName));
    }

    /*
    * Process parcours stats & save in stats parcours array
    */
    public static void registerPathInMileRix(String viewName, String actionPressed) {
        // The path line is [timestamp, previous view, new view, action], and the new view becomes
        // the previous view for the next call. Opening A and then B with action "tap" gives
        // ["t","","A",...] and then ["t","A","B","tap"]. The first call uses the default that
        // readString returns for "old_view".
        String oldView = APPrefUtils.readString("old_view", "");
        parcoursArray.add(formatJSONParcoursline(actionPressed, viewName, oldView));
        APPrefUtils.writeString("old_view", viewName);
    }

    /* FORMAT */

    /*
    * Format open line as a JSON array
    */
    private static String formatJSONOpenline(long start, long stop) {
        JSONArray jsonOpenline = new JSONArray();
        jsonOpenline.put(start);
        jsonOpenline.put(stop);
        APLog.printAPLog(APStatsManager.class, "new open stat : "+jsonOpenline.toString());
        return jsonOpenline.toString();
    }

    /*
    * Format event line as a JSON array
    */
    private static String formatJSONEventline(String eventName) {
        String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
        JSONArray jsonEventline = new JSONArray();
        jsonEventline.put(timestamp);
        jsonEventline.put(eventName);
        APLog.printAPLog(APStatsManager.class, "new stat event : "+jsonEventline.toString());
        return jsonEventline.toString();
    }

    /*
    * Format parcours line as a JSON array
    */
    private static String formatJSONParcoursline(String action, String view, String oldView) {
        String timestamp = String.valueOf(System.currentTimeMillis()/1000);
        JSONArray jsonParcoursline = new JSONArray();
        jsonParcoursline.put(timestamp);
        jsonParcoursline.put(oldView);
        jsonParcoursline.put(view);
        jsonParcoursline.put(action);
        String createdStat=jsonParcoursline.toString();
        APLog.printAPLog(APStatsManager.class, "new record stat : "+createdStat);
        return jsonParcoursline.toString();
    }

    /**
     * Builds one object per category, in the order open, event, parcours, for example
     * [{"open":[[1000,1060]]},{},{}]. A category with nothing stored becomes an empty object.
     */
    public static String makeSessionJSONArray() {
        JSONArray jsonArray = new JSONArray();
        jsonArray.put(APStatsManager.makeJSONObject(KEY_OPEN));
        jsonArray.put(APStatsManager.makeJSONObject(KEY_EVENT));
        jsonArray.put(APStatsManager.makeJSONObject(KEY_PARCOURS));

        String result=jsonArray.toString();
        APLog.printAPLog(APStatsManager.class, "MAKE JSONARRAY : "+result);
        return jsonArray.toString();
    }

    /**
     * The stored lines stay stored until the server has taken them (clearSavedArrays). If any
     * line fails to parse as a JSON array, the key is left out and the whole category is dropped.
     */
    public static JSONObject makeJSONObject(String key) {
        // loadArray empties the stored value, and saveArray then writes a copy back, so the stored
        // lines stay in place after reading.
        List<String> statsList = loadArray(key);
        saveArray(key, new ArrayList<>(statsList));
        JSONObject statsObject = new JSONObject();

        if(statsList!=null && statsList.size()>0 ) {
            JSONArray statsJSONArray = new JSONArray();

            try {
                for(String statElem : statsList) {
                    statsJSONArray.put(new JSONArray(statElem));
                }
                statsObject.put(key, statsJSONArray);
            } catch (JSONException e) {
                APLog.printAPLog(APStatsManager.class, "Error while making JSONObject");
            }
        }

        return statsObject;
    }

    /*
    * Reset the prefs array that contains saved stats
    */
    public static void clearSavedArrays() {
        APLog.printAPLog(APStatsManager.class, "Reinit stats array");
        APPrefUtils.writeString("PREFS_STATS_ARRAY_open", "[]");
        APPrefUtils.writeString("PREFS_STATS_ARRAY_event", "[]");
        APPrefUtils.writeString("PREFS_STATS_ARRAY_parcours", "[]");
        // The stored last-request data is reset here as well.
        APPrefUtils.writeString("PREFS_LAST_REQUEST", "[]");
    }

    /*
    * Save arrays of stats to send with next call
    */
    public static void saveArrays(){
        APLog.printAPLog(APStatsManager.class, "Save APStats arrays");

        APLog.printAPLog(APStatsManager.class, "OPEN = " + openArray.size());
        APLog.printAPLog(APStatsManager.class, "EVENT = " + eventArray.size());
        APLog.printAPLog(APStatsManager.class, "ROUTE = " + parcoursArray.size());

        // Each list is written to preferences, merged with what is already stored there, and then
        // replaced by an empty list.
        synchronized (parcoursArray) {
            saveArray(KEY_PARCOURS, parcoursArray);
            parcoursArray = new ArrayList<>();
        }

        synchronized (eventArray) {
            saveArray(KEY_EVENT, eventArray);
            eventArray = new ArrayList<>();
        }

        synchronized (openArray) {
            saveArray(KEY_OPEN, openArray);
            openArray = new ArrayList<>();
        }
    }

    /*
    * Load array of saved stats and reset it in prefs
    */
    private static List<String> loadArray(String key) {
        // A successful read empties the stored value. If the stored text cannot be parsed, an
        // empty list is returned and the preference is left as it was.
        List<String> array = null;
        try {
            array = (new ObjectMapper()).readValue(
                    APPrefUtils.readString("PREFS_STATS_ARRAY_" + key, ""),
                    new TypeReference<List<String>>() {
                    });
            APPrefUtils.writeString("PREFS_STATS_ARRAY_" + key, "[]");
        } catch (Exception e) {
            array = new ArrayList<String>();
        }
        return array;
    }

    /*
    * Save list in prefs
    */
    public static void saveArray(String key, List<String> array) {
        // Adds the stored lines to the end of the given list, so the caller's list is changed, and
        // writes the result back. For example, an in-memory ["a"] and a stored ["b"] give
        // ["a","b"]. Any exception is logged and nothing is written.
        try {
            // Add saved array
            List<String> savedArray = APStatsManager.loadArray(key);
            array.addAll(savedArray);
            // Serialize string array
            String json = (new ObjectMapper()).writeValueAsString(array);
            APPrefUtils.writeString("PREFS_STATS_ARRAY_" + key, json);
        } catch (Exception e) {
            APLog.printError(APStatsManager.class, e);
        }
    }
}
