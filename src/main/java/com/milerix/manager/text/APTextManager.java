package com.milerix.manager.text;

import com.milerix.manager.log.APLog;
import com.milerix.manager.ws.APWSManager;
import com.milerix.manager.ws.OnAPWSCallListener;
import com.milerix.manager.ws.wsrequest.APWSObjectRequest;
import com.milerix.manager.ws.wsrequest.APWSRequest;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The app's display texts, served by the SDK host per language as a JSON object of key to text.
 */
public class APTextManager {

    public static final String TEXTS_ACTION = "/v4/sdk/texts/";

    private static volatile Map<String, String> texts = new HashMap<>();

    public interface APTextManagerCallback {
        void downloadFinished();

        void downloadBegin();
    }

    /** The loaded text of a key, or null when none is loaded. */
    public static String stringForKey(String key) {
        return texts.get(key);
    }

    /**
     * Loads the texts of a language ("fr", "en"); the callback's downloadFinished comes on the main
     * thread once the answer is in, whether it loaded or not (the texts then stay as they were).
     */
    public static void setTextHashMap(final String lang, final APTextManagerCallback callback) {
        if (callback != null) {
            callback.downloadBegin();
        }
        APWSObjectRequest<JSONObject> request =
                new APWSObjectRequest<>(APWSManager.HttpMethod.GET, TEXTS_ACTION, JSONObject.class);
        request.setIsSdkRequest(true);
        request.addGetParam("lang", lang);
        request.setOnAPWSCallListener(new OnAPWSCallListener<JSONObject>() {
            @Override
            public void onResponse(APWSRequest request, JSONObject response) {
                Map<String, String> loaded = new HashMap<>();
                for (Iterator<String> keys = response.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    loaded.put(key, response.optString(key));
                }
                texts = loaded;
            }

            @Override
            public void onError(APWSRequest request, int httpCode, String content) {
                APLog.printAPLog(APLog.Level.WARN, APTextManager.class, "Texts not loaded for " + lang + ": " + httpCode);
            }

            @Override
            public void doAfter(APWSRequest request) {
                if (callback != null) {
                    callback.downloadFinished();
                }
            }
        });
        APWSManager.doRequest(request);
    }
}
