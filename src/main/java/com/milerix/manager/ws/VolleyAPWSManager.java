/*
 * Sends APWSRequest objects through a single Volley queue that is created when first needed. For
 * each request it builds the URL from the configured or derived host, the action and the
 * URL-encoded GET parameters. It also builds the headers, adding a JWT authorization header and
 * the IV when the request is encoded, and a JSON body of the POST parameters that is encrypted
 * when the request asks for it. Success and error results go to the request's listener. When the
 * device is offline and an activity exists, the cached content and timestamp are passed to
 * onNoConnection on the UI thread instead.
 */
package com.milerix.manager.ws;

import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.Volley;
import com.milerix.MileRixModuleManagerBase;
import com.milerix.manager.ws.wsrequest.APWSRequest;
import com.milerix.util.APDeviceUtils;
import com.milerix.util.APNetworkUtils;
import com.milerix.util.APPrefUtils;
import com.milerix.util.APScreenUtils;
import com.milerix.util.security.AESCrypt;
import com.milerix.util.security.APJWTUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class VolleyAPWSManager extends MileRixModuleManagerBase {

    private static RequestQueue queue;

    /**
     * The queue is built from the module context on the first call and reused after that.
     */
    private static RequestQueue getQueue() {
        if(queue == null){
            queue = Volley.newRequestQueue(getContext());
        }
        return queue;
    }

    public static APWSRequest doRequest(APWSRequest request) {
        addRequestToQueue(request);
        return request;
    }

    private static void addRequestToQueue(final APWSRequest request) {
        String url = null;
        AESCrypt crypt = null;
        // Requests with a custom key get a freshly keyed AESCrypt, and all others use the local
        // configuration. If the constructor throws, crypt stays null and no authorization headers
        // are added.
        if (request.isGenerateCustomKey()) {
            try {
                crypt = new AESCrypt();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            try {
                crypt = new AESCrypt(getLocalConfiguration());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The cache keys are derived from the request's cache key. The timestamp is -1 when none
        // is stored.
        String storeSuffix = request.getCacheKey();
        String contentStoreKey = "PREFS_WS_LOCAL_CACHE_CONTENT_" + storeSuffix;
        String timestampStoreKey = "PREFS_WS_LOCAL_CACHE_TIMESTAMP_" + storeSuffix;
        String ivStoreKey = "PREFS_WS_LOCAL_CACHE_IV_" + storeSuffix;
        final String contentCache = APPrefUtils.readString(contentStoreKey, null);
        final long timestampCache = APPrefUtils.readLong(timestampStoreKey, -1);
        String ivCache = APPrefUtils.readString(ivStoreKey, "");

        // The call returns early only when both a listener and an activity are present. Otherwise
        // the request is still queued.
        if (!APNetworkUtils.isConnected(getContext())) {
            if (request.getOnAPWSCallListener() != null) {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            request.getOnAPWSCallListener().onNoConnection(request, contentCache, timestampCache);
                        }
                    });
                    return;
                }
            }
        }
        // The method is mapped by its name. An unknown method is logged and dropped without
        // notifying the listener.
        int method = 0;
        if ("GET".equals(request.getMethod().toString())) {
            method = Request.Method.GET;
        } else if ("POST".equals(request.getMethod().toString())) {
            method = Request.Method.POST;
        } else if ("PATCH".equals(request.getMethod().toString())) {
            method = Request.Method.PATCH;
        } else if ("PUT".equals(request.getMethod().toString())) {
            method = Request.Method.PUT;
        } else if ("DELETE".equals(request.getMethod().toString())) {
            method = Request.Method.DELETE;
        } else {
            Log.d("ERROR", "UNKNOWN METHOD");
            return;
        }
        try {
            url = forgeUrl(request);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        final AESCrypt finalCrypt = crypt;
        CryptJsonObjectRequest jsonObjectRequest = new CryptJsonObjectRequest(method,
                url,
                null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // Listeners of the String form get the body's text.
                        request.getOnAPWSCallListener().onResponse(request,
                                request.getResponseObjectClass() == JSONObject.class ? response : response.toString());
                        Log.d("VOLLEY", "Response is: " + response.toString());
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("VOLLEY", "Error is: " + error.getMessage());
                // The error body goes through the same decryption as a success response, and is
                // read as plain text when no crypt could be made. A failure without a response (no
                // connection, timeout) reaches onError with code 0 and the error's message. If
                // decryption throws, the exception is only printed and the listener is not called.
                try {
                    if (error.networkResponse == null) {
                        request.getOnAPWSCallListener().onError(request, 0, String.valueOf(error.getMessage()));
                        return;
                    }
                    String body = finalCrypt != null ? finalCrypt.decrypt(error.networkResponse, request)
                            : new String(error.networkResponse.data, HttpHeaderParser.parseCharset(error.networkResponse.headers, "UTF-8"));
                    Log.d("VOLLEY", "NetworkResponse is: " + body);
                    request.getOnAPWSCallListener().onError(request, error.networkResponse.statusCode, body);
                } catch (UnsupportedEncodingException e1) {
                    e1.printStackTrace();
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            }
        }, crypt, request) {

            /** * Passing some request headers * */
            @Override
            public Map<String, String> getHeaders() {
                // The SDK headers are added first, so any header the request sets with the same
                // name replaces them. Unencoded requests use the overload without a crypt, which
                // adds no JWT.
                HashMap<String, String> headers = new HashMap<>();
                if (request.isEncodeRequest()) {
                    headers.putAll(getSdkHeaders(request, finalCrypt, true));
                } else {
                    headers.putAll(getSdkHeaders());
                }

                headers.putAll(request.getHeaders());

                return headers;
            }

            @Override
            public byte[] getBody() {
                // If encryption throws, the exception is printed and the same JSON is sent as
                // plain text.
                JSONObject jsonObject = new JSONObject(request.getPostParams());
                if (request.isEncodeRequest()) {
                    try {
                        return finalCrypt.encrypt(jsonObject.toString()).getBytes();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                return jsonObject.toString().getBytes();
            }
        };
        getQueue().add(jsonObjectRequest);
    }

    private static String forgeUrl(APWSRequest request) throws UnsupportedEncodingException {
        String appName = getLocalConfiguration().getAppName();
        if (appName == null) {
            appName = getLocalConfiguration().getAppName();
        }

        // As in APWSManager, a configured host wins over the one derived from the app name.
        String specificHost = request.isSdkRequest() ? getLocalConfiguration().getSpecificHostForSDKRequests()
                : getLocalConfiguration().getSpecificHostForRequests();
        StringBuilder urlBuilder;
        if (specificHost != null && !specificHost.isEmpty()) {
            urlBuilder = new StringBuilder(specificHost);
        } else if (request.isSdkRequest()) {
            urlBuilder = new StringBuilder("https://sdk-" + appName + ".apnl.ws");
        } else {
            urlBuilder = new StringBuilder("https://" + appName + ".apnl.ws");
        }

        // For example, the action "v4/sdk/stat/" becomes "/v4/sdk/stat/".
        if (!request.getAction().startsWith("/")) {
            // add the missing leading slash
            urlBuilder.append("/");
        }
        urlBuilder.append(request.getAction());
        Map<String, String> parameters = request.getGetParams();
        // Pairs are joined with "&", and the trailing "&" is cut off afterwards. Only the values
        // are URL-encoded, so {"q":"a b"} gives "?q=a+b".
        if (parameters != null && parameters.size() > 0) {
            urlBuilder.append("?");
            Set<String> keys = parameters.keySet();
            for (String key : keys) {
                urlBuilder.append(key);
                urlBuilder.append("=");
                urlBuilder.append(URLEncoder.encode(parameters.get(key), StandardCharsets.UTF_8.name()));
                urlBuilder.append("&");
            }
            urlBuilder = new StringBuilder(urlBuilder.substring(0, urlBuilder.length() - 1));

        }
        Log.d("SDK", "Call url : " + urlBuilder);
        return urlBuilder.toString();
    }

    private static HashMap<String, String> getSdkHeaders() {
        return getSdkHeaders(null, null, true);
    }

    private static HashMap<String, String> getSdkHeaders(APWSRequest request, AESCrypt crypt, Boolean secureParameter) {
        // The charset defaults to UTF-8 when there is no request, which is the case for the
        // no-argument overload.
        String charset = "UTF-8";
        if (request != null) {
            charset = request.getCharset();
        }
        return getSdkHeaders(request, charset, crypt, secureParameter);
    }

    private static HashMap<String, String> getSdkHeaders(APWSRequest request, String charset, AESCrypt crypt, Boolean secureParameter) {
        HashMap<String, String> headers = new HashMap<>();
        APWSManager.OutputFormat outputFormat;
        if (request != null) {
            outputFormat = request.getOutputFormat();
        } else {
            outputFormat = APWSManager.OutputFormat.JSON;
        }
        headers.put("Accept", "application/json");
        headers.put("Accept-Charset", charset);
        headers.put("Accept-Language", Locale.getDefault().getLanguage() + "_" + Locale.getDefault().getCountry());
        headers.put("X-AP-Key", getLocalConfiguration().getAppKey());
        headers.put("X-AP-AppVersion", getLocalConfiguration().getAppVersion());
        headers.put("X-AP-Deviceuid", APDeviceUtils.getDeviceUID());
        headers.put("X-AP-OS", "android");
        headers.put("X-AP-Screen", APScreenUtils.getScreenSizeString(getContext()));
        headers.put("X-AP-Network", APNetworkUtils.getConnectionType(getContext()));
        // The real time is sent in seconds.
        String realTime = String.valueOf(System.currentTimeMillis() / 1000);
        headers.put("X-AP-RealTime", realTime);
        headers.put("X-AP-SDKVersion", "4.5.7");
        // The JWT is encoded with the same crypt that encrypts the body, and the IV is sent next
        // to it in X-AP-Secret.
        if (crypt != null) {
            LinkedHashMap<String, String> dataParams = null;
            if (request != null) {
                dataParams = request.getDataParams();
            }
            String jwt = new APJWTUtils(crypt).encodeJWT(getPayload(dataParams, request.isSendUserToken(), secureParameter, crypt.getRandomKey()).toString());
            headers.put("X-AP-Authorization", jwt);
            headers.put("X-AP-Secret", crypt.getIV());
        }
        return headers;
    }

    /**
     * Builds the claims {appname, utoken, exp, sec, data}. Each group of puts has its own try
     * block, so a JSON failure only leaves out that part. The user token is included only when it
     * is set and sendUToken is true.
     */
    private static JSONObject getPayload(LinkedHashMap<String, String> dataParams, boolean sendUToken, Boolean secureParameter, String secureKey) {
        JSONObject payload = new JSONObject();
        try {
            payload.put("appname", getLocalConfiguration().getAppName());
            if (getLocalConfiguration().getUserToken() != null && sendUToken) {
                payload.put("utoken", getLocalConfiguration().getUserToken());
            }
            // The token expires five minutes from now, in seconds. For example, 1,000,000,000 ms
            // gives (1,000,000,000 + 300,000) / 1000 = 1,000,300.
            payload.put("exp", (Calendar.getInstance().getTimeInMillis() + 300000) / 1000);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JSONObject sec = new JSONObject();
        try {
            sec.put("secure_key", secureKey);
            // A null secureParameter would throw here when it is unboxed. Every caller in this
            // class passes true.
            sec.put("secure_parameter", secureParameter ? 1 : 0);
            sec.put("secure_answer", 1);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            payload.put("sec", sec);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The data object is added only when there are data parameters, and each one is copied as
        // a string.
        if (dataParams != null && dataParams.size() > 0) {
            JSONObject data = new JSONObject();
            for (Map.Entry<String, String> item : dataParams.entrySet()) {
                String key = item.getKey();
                String value = item.getValue();
                try {
                    data.put(key, value);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            try {
                payload.put("data", data);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return payload;
    }
}
