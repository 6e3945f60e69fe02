/*
 * Sends HTTP requests for the app through a static queue and stores their results in shared
 * preferences. Callers build an APWSRequest through doRequest; it is queued in requests, and
 * runQueue starts it as an AsyncTask connection on a bounded thread pool, recording it in
 * connections until onRequestFinished removes it and starts the next. A request that refuses
 * parallel work stops further starts until every running connection is done. Each connection can
 * answer from an encrypted local cache, or send a GET or a multipart POST with SDK headers and an
 * optional signed token, then decrypt, parse and report the response to the request's listener.
 * Finished requests are also kept in a short debug stack of at most 20 entries.
 */
package com.milerix.manager.ws;

import android.os.AsyncTask;
import android.util.Log;

import com.milerix.MileRixModuleManagerBase;
import com.milerix.manager.feedback.home.APAPIData;
import com.milerix.manager.log.APLog;
import com.milerix.manager.ws.bean.APWSCache;
import com.milerix.manager.ws.wsrequest.APWSObjectRequest;
import com.milerix.manager.ws.wsrequest.APWSRequest;
import com.milerix.util.APDeviceUtils;
import com.milerix.util.APHashUtil;
import com.milerix.util.APNetworkUtils;
import com.milerix.util.APPrefUtils;
import com.milerix.util.APScreenUtils;
import com.milerix.util.security.AESCrypt;
import com.milerix.util.security.APJWTUtils;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.CharBuffer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Web service manager (HTTP over WS)
 *
 */
public class APWSManager extends MileRixModuleManagerBase {

    /**
     * Log tag; getPayload passes it when the user token is missing.
     */
    private static final String TAG = APWSManager.class.getName();

    /**
     * Multipart framing uses CR LF line ends between boundaries, part headers and part content.
     */
    private static final java.lang.String LINE_FEED      = "\r\n";
    /**
     * Keep-alive in seconds for pool threads above the core size before they are ended.
     */
    private static final int           KEEP_ALIVE      = 1;
    /**
     * Thread factory used by the web service executor.
     */
    private static final ThreadFactory apWsManagerFactory        = new ThreadFactory() {
        // Counter kept by the factory; newThread below gives every thread the same name.
        private final AtomicInteger mCount = new AtomicInteger(1);

        @Override
        public Thread newThread(Runnable r) {
            // Each thread gets its own new thread group and a requested stack size of 20000 bytes.
            ThreadGroup threadGroup = new ThreadGroup("threadGroup");
            return new Thread(threadGroup, r, APWSManager.class.getSimpleName(), 20000);
        }
    };
    private static final int                    CPU_COUNT             = Runtime.getRuntime().availableProcessors();
    /**
     * Pool sizes follow the processor count: with 4 processors the pool keeps 5 core threads and
     * grows to at most 9.
     */
    private static final int                    CORE_POOL_SIZE        = CPU_COUNT + 1;
    private static final int                    MAXIMUM_POOL_SIZE     = CPU_COUNT * 2 + 1;
    /**
     * When set, non-SDK requests use the V3 connection, whose URL is built by APBaseUrl instead of
     * forgeUrl.
     */
    private static boolean                      IS_V3                 = false;
    /**
     * Holds at most 128 waiting tasks; the pool adds threads beyond the core size only once this
     * queue is full.
     */
    private static final BlockingQueue<Runnable> sPoolWorkQueue        = new LinkedBlockingQueue<Runnable>(128);
    public static final  Executor               APWS_THREAD_POOL_EXECUTOR =
            new ThreadPoolExecutor(CORE_POOL_SIZE, MAXIMUM_POOL_SIZE, KEEP_ALIVE, TimeUnit.SECONDS, sPoolWorkQueue,
                    apWsManagerFactory);
    /**
     * Whether runQueue may start another request; set from the flag of the last started request
     * and reset to true only when no connection is running.
     */
    private static       Boolean                acceptParallel        = true;

    /**
     * Requests waiting to start, in arrival order; runQueue always takes index 0.
     */
    private static final List<APWSRequest>                   requests              = new ArrayList<APWSRequest>();
    /**
     * Running connections keyed by their request, in start order; an entry lives from execute
     * until onRequestFinished.
     */
    private static final LinkedHashMap<APWSRequest, APWSConnection> connections           =
            new LinkedHashMap<APWSRequest, APWSConnection>();

    public static boolean isV3() {
        return IS_V3;
    }

    /**
     * Affects only requests started after the call, because execute reads the flag when it builds
     * each connection.
     */
    public static void setV3(boolean IS_V3) {
        APWSManager.IS_V3 = IS_V3;
    }

    // ///////////////////////////////////// DO REQUEST ALL TYPE //////////////////////////////
    public static final APWSRequest<?> doRequest(APWSRequest<?> request) {
        // Queues a request the caller built and configured; it starts at once only if no
        // connection is running.
        APWSManager.addRequestToQueue(request);
        return request;
    }

    public static final APWSRequest<String> doRequest(final HttpMethod method, final String wsPath) {
        // The shorter overloads all end in the full doRequest with empty maps for missing
        // parameter or header sets and String as the response type.
        return APWSManager.doRequest(method, wsPath, null, (OnAPWSCallListener<?>) null);
    }

    public static final APWSRequest<String> doRequest(final HttpMethod method, final String wsPath,
            LinkedHashMap<String, String> listParams) {
        return APWSManager.doRequest(method, wsPath, listParams, (OnAPWSCallListener<?>) null);
    }

    public static final APWSRequest<String> doRequest(final HttpMethod method, final String wsPath,
            LinkedHashMap<String, String> listParams, OnAPWSCallListener<?> onAPWSCallListener) {
        // Empty header map and String response class; the cast matches because the response class
        // is String.
        return (APWSRequest<String>) APWSManager.doRequest(method, wsPath, listParams,
                new LinkedHashMap<String, String>(), onAPWSCallListener, String.class);
    }

    public static final APWSRequest<String> doRequest(final HttpMethod method, final String wsPath,
            LinkedHashMap<String, String> listGetParams, LinkedHashMap<String, String> listPostParams) {
        // GET and POST maps are both given; no listener is attached, so the result is only read
        // from the returned request.
        return (APWSRequest<String>) APWSManager.doRequest(method, wsPath, listGetParams, listPostParams,
                null, String.class);
    }

    /**
     * Do request with required field only
     *
     * @param method              HttpMethod
     * @param wsPath              the path
     * @param listGetParams       get parameters
     * @param listPostParams      POST parameters
     * @param onAPWSCallListener the listener
     * @param responseObjectClass the type of response as class
     * @return APWSRequest
     */
    public static final APWSRequest<?> doRequest(final HttpMethod method, final String wsPath,
            LinkedHashMap<String, String> listGetParams, LinkedHashMap<String, String> listPostParams,
            OnAPWSCallListener<?> onAPWSCallListener, Class responseObjectClass) {
        // Fills in an empty header map before passing to the full overload.
        return APWSManager
                .doRequest(method, wsPath, listGetParams, listPostParams, new LinkedHashMap<String, String>(),
                        onAPWSCallListener, responseObjectClass);
    }

    /**
     * Do request with all fields
     *
     * @param method              HttpMethod
     * @param wsPath              the path
     * @param listGetParams       get parameters
     * @param listPostParams      POST parameters
     * @param listHeaders         Headers parameters
     * @param onAPWSCallListener the listener
     * @param responseObjectClass the type of response as class
     * @return APWSRequest
     */
    public static final APWSRequest<?> doRequest(final HttpMethod method, final String wsPath,
            LinkedHashMap<String, String> listGetParams, LinkedHashMap<String, String> listPostParams,
            LinkedHashMap<String, String> listHeaders, OnAPWSCallListener<? extends Object> onAPWSCallListener,
            Class responseObjectClass) {
        // Every doRequest overload ends here and always builds an APWSObjectRequest; maps given as
        // null are replaced by empty ones in doInBackground.
        final APWSRequest request = new APWSObjectRequest(method, wsPath, responseObjectClass);
        request.setGetParams(listGetParams);
        request.setPostParams(listPostParams);
        request.setHeaders(listHeaders);
        request.setOnAPWSCallListener(onAPWSCallListener);
        // The request is queued before it is returned, so callers that want to change it can race
        // with its start.
        APWSManager.addRequestToQueue(request);
        return request;
    }

    /**
     * **************************************** REQUEST PROCESSING **************************************
     */
    private static void addRequestToQueue(APWSRequest request) {
        // While a connection is running the request only waits; onRequestFinished runs the queue
        // when a connection ends.
        APWSManager.requests.add(request);
        // A non-empty connections map means runQueue will be called later by onRequestFinished, so
        // nothing starts here.
        if (APWSManager.connections.size() <= 0) {
            APWSManager.runQueue();
        }
    }

    /**
     * Run Queue of requests
     * manage parallel and sequential tasks
     */
    private static void runQueue() {
        // Starts waiting requests from the front while starts are allowed. With a queue of A
        // (parallel), B (sequential), C (parallel), A and B start, then the loop stops because B
        // set acceptParallel to false; C waits until both A and B have finished and
        // onRequestFinished resets the flag.
        synchronized (APWSManager.requests) {
            // while we have at least one element and if the acceptParallel is true (no sequential to execute in parallel)
            while (APWSManager.requests.size() > 0 && APWSManager.acceptParallel) {
                // get first request
                APWSRequest requestToExec = APWSManager.requests.get(0);
                // The flag of the request being started decides whether the loop may start the one
                // after it.
                APWSManager.acceptParallel = requestToExec.isAcceptParallelRequest();
                APLog.printAPLog(APLog.Level.VERBOSE, APWSManager.class,
                        String.valueOf(requestToExec.getMethod()) + " - " + requestToExec.getAction() + " start"
                                + " / parallel = " + String.valueOf(acceptParallel));
                // execute removes the request from the list, so the loop always sees a new first
                // element and ends when the list is empty.
                execute(requestToExec);
            }
        }
    }

    // //////////////////////////////////// EXECUTE ///////////////////////////////////////////////
    private static void execute(APWSRequest<?> request) {
        // Picks the connection type, moves the request from the waiting list to the running map,
        // then starts the task on the shared pool.
        final APWSConnection conn;
        // SDK requests keep the standard connection even when V3 is on.
        if (APWSManager.IS_V3 && !request.isSdkRequest()) {
            conn = new APWSConnectionV3(request);
        } else {
            conn = new APWSConnection(request);
        }
        // The request is recorded as running before it leaves the waiting list, so
        // addRequestToQueue never sees a state where neither holds it during this call.
        APWSManager.connections.put(request, conn);
        APWSManager.requests.remove(request);
        // AsyncTask runs onPreExecute on the calling thread first, then submits doInBackground to
        // the pool.
        conn.executeOnExecutor(APWS_THREAD_POOL_EXECUTOR, (Void) null);
    }

    /**
     * Called from onPostExecute for every finished task, including cancelled ones through
     * onCancelled; it lets the queue go on.
     */
    private static void onRequestFinished(APWSRequest request) {
        APWSManager.connections.remove(request);
        // Parallel starts are allowed again only once nothing is running, which ends the wait
        // caused by a sequential request.
        if (APWSManager.connections.size() <= 0) {
            APWSManager.acceptParallel = true;
        }
        APWSManager.runQueue();
    }

    // ///////////////////////////////////// CANCEL REQUEST ///////////////////////////////////////
    public static final void cancelRequest(APWSRequest request) {
        // Works for both waiting and running requests; a running task is interrupted, and its own
        // onCancelled later finishes it through onPostExecute.
        if (APWSManager.connections.containsKey(request)) {
            APWSManager.connections.get(request).cancel(true);
        }
        if (request.getOnAPWSCallListener() != null) {
            // The listener hears onCancel here, and for a running request also doAfter later from
            // the task.
            request.getOnAPWSCallListener().onCancel();
        }
        request.setCancelled(true);
        // Removing a waiting request keeps runQueue from starting it.
        APWSManager.requests.remove(request);
    }

    /**
     * A null tag matches every request; otherwise only requests with an equal non-null tag are
     * cancelled.
     */
    public static final void cancelRequestsByTag(String pTag) {
        // iterate over a copy, cancelRequest removes from the queue
        for (APWSRequest apwsRequest : new ArrayList<APWSRequest>(APWSManager.requests)) {
            if (pTag == null || (apwsRequest.getTag() != null && apwsRequest.getTag().equals(pTag))) {
                APWSManager.cancelRequest(apwsRequest);
            }
        }
        // Iterating the running map directly is possible because cancelRequest does not remove
        // from it; entries leave only when the task reports back through onRequestFinished.
        for (APWSRequest request : APWSManager.connections.keySet()) {
            if (pTag == null || (request.getTag() != null && request.getTag().equals(pTag))) {
                APWSManager.cancelRequest(request);
            }
        }
    }

    public static void cancelAll() {
        // A null tag makes cancelRequestsByTag match every waiting and running request.
        APWSManager.cancelRequestsByTag(null);
    }

    // ///////////////////////////////////// MANAGE HEADERS AND PAYLOADS //////////////////////////
    /**
     * Remove Element From JsonArray
     *
     * @param oldJsonArray : JSONArray the old JSONArray
     * @param index element index to remove
     * @return JSONArray new JSON array
     */
    private static JSONArray removeElementFromJsonArray(JSONArray oldJsonArray, int index) {

        // get old array elements
        JSONArray newJsonArray = new JSONArray();
        // Copies every element except the one at index, but only for arrays longer than 20; an
        // array of 20 or fewer gives an empty result.
        int arrayLength = oldJsonArray.length();

        // remove first element and build new json array
        if (oldJsonArray != null && arrayLength > 20) {
            // For a 21-element array and index 0, elements 1 to 20 are copied, leaving 20.
            for (int i = 0; i < arrayLength; i++) {
                if (i != index) {
                    try {
                        // ignore element removed at index (first element as default)
                        newJsonArray.put(oldJsonArray.get(i));
                    } catch (JSONException e1) {
                    }
                }
            }
        }

        // A new array is returned; the passed one is not changed.
        return newJsonArray;
    }


    /**
     * Remove the First Element of the JSONArray to avoid a full json
     *
     * @param oldJsonArray : JSONArray the old JSONArray
     * @return JSONArray new JSON array
     */
    private static JSONArray removeFirstElementOfJSONArray(JSONArray oldJsonArray) {
        // Used by addToStack to drop the oldest entry once the stack exceeds 20.
        return removeElementFromJsonArray(oldJsonArray, 0);
    }

    /**
     * addToStack. Synchronized: the threads that record finished requests each read, change and
     * write the stored stack.
     *
     * @param request
     */
    private static synchronized void addToStack(APWSRequest request) {

        // Reads the stored stack, appends one summary of the finished request, trims it to the
        // last 20 entries and writes it back under PREFS_LAST_REQUEST.
        JSONArray oldJsonArray = getStack();

        try {
            // Calls to this statistics action are never recorded.
            if (request.getAction().equals("/v4/sdk/stat/")){
                return;
            }
            // Requests that returned before the start date was set, such as offline or cancelled
            // ones, and those answered from the local cache without a call, are not recorded.
            if (request.getDateStart() <= 0 || request.getFinalUrl() == null){
                return ;
            }

            // Each entry holds time_start plus a req object for the sent request and a res object
            // for the answer.
            JSONObject stackEntry    = new JSONObject();
            JSONObject jsonTmpSubReq = new JSONObject();
            JSONObject jsonTmpSubRes = new JSONObject();
            String     requestBody   = request.getFinalBody();
            // Only the first 50 characters of the body are kept: an 80-character body is stored as
            // its first 50, while body_len below still reports 80.
            requestBody = (requestBody != null && requestBody.length() > 50) ? requestBody.substring(0, 50) : requestBody;

            stackEntry.put("time_start", request.getDateStart());

            jsonTmpSubReq.put("method", request.getMethod().toString());
            // endpoint keeps only the URL path, without host or query.
            jsonTmpSubReq.put("endpoint", new URL(request.getFinalUrl()).getPath());
            jsonTmpSubReq.put("url", request.getFinalUrl());
            jsonTmpSubReq.put("body", requestBody);
            // finalBody is the "&key=value" text built from POST parameters, empty for GET.
            jsonTmpSubReq.put("body_len", request.getFinalBody().length());
            stackEntry.put("req", jsonTmpSubReq);



            jsonTmpSubRes.put("http_code", request.getResponseHttpCode());
            // X-AP-Uniq and the cache headers are read from the sent headers map, so they hold
            // values only if the request carried them.
            jsonTmpSubRes.put("uniq", request.getFinalHeaders().get("X-AP-Uniq"));
            // The X-Cache value wins over X-Cache-status when both keys are present.
            jsonTmpSubRes.put("cache_state", request.getFinalHeaders().containsKey("X-Cache") ? request.getFinalHeaders().get("X-Cache") : request.getFinalHeaders().get("X-Cache-status"));
            jsonTmpSubRes.put("time_end", request.getDateEnd());
            // Duration in milliseconds: start 1000 and end 1350 give 350.
            jsonTmpSubRes.put("duration", request.getDateEnd()-request.getDateStart());


            String responseContentDecode = request.getResponseContentDecode() ;
            // Requests with no decoded response store no result fields.
            if (responseContentDecode != null){
                jsonTmpSubRes.put("result_len", responseContentDecode.length());
                // Like the body, the result is cut to 50 characters while result_len keeps the
                // full length.
                jsonTmpSubRes.put("result", (responseContentDecode != null && responseContentDecode.length() > 50) ? responseContentDecode.substring(0, 50) : responseContentDecode);
            }

            stackEntry.put("res", jsonTmpSubRes);

            // add new element and remove first
            oldJsonArray.put(stackEntry);

            // max 20 elems
            while (oldJsonArray.length() > 20) {
                // don't keep full
                oldJsonArray = removeFirstElementOfJSONArray(oldJsonArray);
            }

            // Written only after trimming, so the stored stack never holds more than 20 entries
            // after a successful write.
            APPrefUtils.writeString("PREFS_LAST_REQUEST", oldJsonArray.toString());
        } catch (Exception e) {

            // Any failure, including an unparsable stored URL, resets the whole stored stack
            // rather than keeping a partial one.
            APLog.printError(APWSManager.class, e);

            /**
             * Item removal when problem
             */
            APPrefUtils.writeString("PREFS_LAST_REQUEST", "[]");
        }
    }

    /**
     * Get json stack in SharedPreferences
     *
     * @return JSONArray
     */
    public static JSONArray getStack() {
        // The stack lives as JSON text in preferences; missing or unparsable text gives an empty
        // array.
        JSONArray JSON_storage;
        try {
            JSON_storage = new JSONArray(APPrefUtils.readString("PREFS_LAST_REQUEST", "[]"));
        } catch (Exception e) {
            JSON_storage = new JSONArray();
        }
        return JSON_storage;
    }
    public static String getStackJSON() {
        // Reads the stack through getStack, so a damaged store also comes out as an empty array.
        JSONArray currentStack  = getStack(); // Tableau actuel de la stack

        String stack = "[]";
        try {
            // Falls back to "[]" if converting the array to text fails.
            stack = currentStack.toString();
        } catch (Exception e) {
            stack = "[]";
        }

        return stack;
    }

    /**
     * Get System Headers
     *
     * @return header default and Json user token
     */
    public static HashMap<String, String> getSdkHeaders() {
        // No request, no encryption and a secure parameter flag of true: only the plain headers
        // are built, with JSON accept and UTF-8 charset.
        return APWSManager.getSdkHeaders(null, null, true);
    }

    /**
     * Get System Headers
     *
     * @param request the Apwsrequest to find charset and method of Output ("accept" header
     * @param aesCrypt AEsCrypt
     * @param secureParameter boolean
     * @return headers HashMap<String, String>
     */
    public static HashMap<String, String> getSdkHeaders(final APWSRequest request, AESCrypt aesCrypt,
            Boolean secureParameter) {
        // Takes the charset from the request, or UTF-8 when there is no request.
        return APWSManager.getSdkHeaders(request, request != null ? request.getCharset() : "UTF-8", aesCrypt,
                secureParameter);
    }

    /**
     * Get System Headers
     *
     * @param request  the APWSRequest to find the output charset and output formatting method (accept header)
     * @param charset  encoding string
     * @param aesCrypt AesCrypt
     * @param secureParameter boolean
     * @return headers HashMap<String, String>
     */
    public static HashMap<String, String> getSdkHeaders(final APWSRequest request, String charset, AESCrypt aesCrypt,
            Boolean secureParameter) {
        // http headers
        HashMap<String, String> headers = new HashMap();
        // Without a request, or with a request whose format is null, the Accept header asks for
        // JSON.
        final OutputFormat output = request != null ? request.getOutputFormat() : OutputFormat.JSON;
        headers.put("Accept", (output != null) ? output.toString() : "application/json");
        headers.put("Accept-Charset", charset);
        // Built as language and country joined by an underscore, such as fr_FR.
        headers.put("Accept-Language",
                Locale.getDefault().getLanguage() + "_" + Locale.getDefault().getCountry());

        // AP headers
        headers.put("X-AP-Key", APWSManager.getLocalConfiguration().getAppKey());
        // Configuration, device, screen and network values are read on every call, so they reflect
        // the state when the request is sent.
        headers.put("X-AP-AppVersion", APWSManager.getLocalConfiguration().getAppVersion());
        headers.put("X-AP-SDKVersion", "4.5.7");
        headers.put("X-AP-Deviceuid", APDeviceUtils
                .getDeviceUID());
        headers.put("X-AP-OS", "android");
        headers.put("X-AP-Screen", APScreenUtils
                .getScreenSizeString(APWSManager.getContext()));
        headers.put("X-AP-Network", APNetworkUtils
                .getConnectionType(APWSManager.getContext()));
        // Device time in whole seconds; 1,234,567 ms becomes 1234.
        headers.put("X-AP-RealTime", String.valueOf(System.currentTimeMillis() / 1000));

        // Only encrypted requests get the signed token and the IV; doInBackground passes a crypt
        // helper only when isEncodeRequest is set.
        if (aesCrypt != null) {
            // The payload carries the request's data parameters and the crypt helper's random key,
            // which the token lets the server read.
            JSONObject payload = APWSManager.getPayload(request != null ? request.getDataParams() : null,
                    request.isSendUserToken(), secureParameter, aesCrypt.getRandomKey());
            APJWTUtils jwt = new APJWTUtils(aesCrypt);
            // The payload JSON is signed as a JWT by the same crypt helper and sent as
            // X-AP-Authorization.
            headers.put("X-AP-Authorization", jwt.encodeJWT(payload.toString()));
            // The IV used for this request's encryption travels with it as X-AP-Secret.
            headers.put("X-AP-Secret", aesCrypt.getIV());
        }

        return headers;
    }

    /**
     * Get The Payload
     *
     * @param dataHash the data Hash
     * @param sendUserToken true
     * @param secureParameter boolean
     * @param secureRandom random value
     * @return JSONObject
     */
    public static JSONObject getPayload(LinkedHashMap<String, String> dataHash, boolean sendUserToken,
            Boolean secureParameter, String secureRandom) {

        // Builds the token claims: appname, optional utoken, exp, a sec object with the random key
        // and flags, and a data object for non-empty data parameters.
        JSONObject jsonClaims = new JSONObject();
        try {
            jsonClaims.put("appname", APWSManager.getLocalConfiguration().getAppName());
            // The user token is added only when it exists and sendUserToken is true; a missing
            // token only logs a warning.
            if (APWSManager.getLocalConfiguration().getUserToken() != null) {
                if (sendUserToken) {
                    jsonClaims.put("utoken", APWSManager.getLocalConfiguration().getUserToken());
                }
            } else {
                APLog.printAPLog(APLog.Level.WARN, TAG, "Token is null");
            }

            // expires in five minutes
            long time = (Calendar.getInstance().getTimeInMillis() + 1000 * 60 * 5) / 1000;
            // Expiry is five minutes after now, in seconds: at 1,000,000 ms it is (1,000,000 +
            // 300,000) / 1000 = 1300.
            jsonClaims.put("exp", time);
        } catch (JSONException e2) {
            e2.printStackTrace();
        }

        JSONObject jsonSec = new JSONObject();
        try {
            // secure_parameter is 1 when the body may be encrypted, which doInBackground sets only
            // for requests without files; secure_answer is always 1.
            jsonSec.put("secure_key", secureRandom);
            jsonSec.put("secure_parameter", secureParameter ? 1 : 0);
            jsonSec.put("secure_answer", 1);
        } catch (JSONException e2) {
            e2.printStackTrace();
        }
        try {
            jsonClaims.put("sec", jsonSec);
        } catch (JSONException e2) {
            e2.printStackTrace();
        }

        // An empty or null map adds no data key at all.
        if (dataHash != null && dataHash.size() > 0) {
            JSONObject jsonData = new JSONObject();
            for (String key : dataHash.keySet()) {
                String value = dataHash.get(key);
                try {
                    // Each value is stored as a string; a failing key is skipped and the others
                    // are kept.
                    jsonData.put(key, value);
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
            }
            try {
                jsonClaims.put("data", jsonData);
            } catch (JSONException e2) {
                e2.printStackTrace();
            }
        }

        return jsonClaims;
    }

    // //////////////////////////////////// NESTED CLASSES AND ENUMS ///////////////////////////////
    /**
     * Whether the HTTP status is an error status.
     *
     * @param httpStatus int
     * @return boolean
     */
    private static boolean isError(final int httpStatus) {
        // Any status of 300 or more counts as an error, so redirects such as 304 take the error
        // path and read the error stream.
        return httpStatus >= 300;
    }

    /**
     * Connection used for non-SDK requests when V3 is on; it changes only how the URL is built.
     */
    private static class APWSConnectionV3 extends APWSConnection {

        /**
         * @param pRequest      pRequest
         */
        public APWSConnectionV3(APWSRequest pRequest) {
            super(pRequest);
        }

        @Override
        protected String forgeUrl() {
            // The URL comes from APBaseUrl with the action, the GET parameters and the "json"
            // value; host and query building in forgeUrl are not used.
            return APBaseUrl.getBaseUrl(request.getAction(), request.getGetParams(),
                    "json");
        }
    }

    /**
     * HTTPUrlConnection must run off the UI thread
     */
    private static class APWSConnection extends AsyncTask<Void, Void, Boolean> {

        /**
         * One connection per request run; the request object carries the inputs and receives every
         * result field set here.
         */
        protected APWSRequest request;
        /**
         * Milliseconds when onPreExecute ran; the multipart boundary is built from it.
         */
        private long currentTime;
        private String boundary;
        /**
         * Preference keys for this request's cache entry, all built from the same cache key so
         * they are written and removed together.
         */
        private String cacheContentKey;
        private String cacheContentMd5Key;
        private String cacheTimestampKey;
        private String cacheIVKey;
        /**
         * Holds the cached body after decryption, or null when absent, expired or replaced;
         * doInBackground and the offline callback read it.
         */
        private String cacheContent;
        /**
         * Time the cache was written, or -1 when no timestamp is stored.
         */
        private long cacheTimestamp;
        /**
         * IV for decrypting a response: first the stored cache IV, then the X-AP-Secret header of
         * a fresh response, which is saved with the new cache body.
         */
        private String IVResponse;
        /**
         * Set false when there is no network, which makes doInBackground stop before sending.
         */
        private boolean isConnectionActive;

        /**
         * @param pRequest      the ws request
         */
        public APWSConnection(final APWSRequest pRequest) {
            request = pRequest;
        }

        /**
         * Runs before the background work on the thread that started the task.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            APLog.printAPLog(APLog.Level.VERBOSE, APWSManager.class,
                    String.valueOf(request.getMethod()) + " - " + request.getAction() + " start");
            isConnectionActive = true;
            if (request.getOnAPWSCallListener() != null) {
                // doBefore is always called first, even when the task is cancelled right after.
                request.getOnAPWSCallListener().doBefore(request);
            }
            // Without a context no network or preference call can run, so the listener gets
            // onError and the task is cancelled.
            if (APWSManager.getContext() == null) {
                if (request.getOnAPWSCallListener() != null) {
                    request.getOnAPWSCallListener().onError(request, request.getResponseHttpCode(),
                            request.getResponseContent());
                }
                cancel(true);
            } else {
                // create boundary
                currentTime = System.currentTimeMillis();
                // With time 12345 the boundary is "===12345===".
                boundary = "===" + currentTime + "===";
            }
        }

        /**
         * Loads the cache, checks the network, then either answers from cache or sends the call
         * and decodes the reply; the result goes into the request and the return value tells
         * onPostExecute whether to deliver it.
         */
        @Override
        protected Boolean doInBackground(Void... voids) {

            // create the crypt helper
            AESCrypt aesCrypt = null;
            // A request with a custom key gets a fresh random key; others use the key from the
            // local configuration. If building fails, the helper stays null.
            try {
                aesCrypt = request.isGenerateCustomKey() ? new AESCrypt() : new AESCrypt(
                        APWSManager.getLocalConfiguration());
            } catch (Exception e1) {
                e1.printStackTrace();
            }

            // local cache key
            final String cacheKey = request.getCacheKey();
            // Four keys under one cache key: content, its MD5, write time and IV.
            cacheContentKey = new StringBuilder().append("PREFS_WS_LOCAL_CACHE_CONTENT_")
                    .append(cacheKey).toString();
            cacheContentMd5Key = new StringBuilder().append("PREFS_WS_LOCAL_CACHE_CONTENT_MD5_").append(cacheKey)
                    .toString();
            cacheTimestampKey = new StringBuilder().append("PREFS_WS_LOCAL_CACHE_TIMESTAMP_").append(cacheKey)
                    .toString();
            cacheIVKey = new StringBuilder().append("PREFS_WS_LOCAL_CACHE_IV_").append(cacheKey).toString();
            cacheContent = APPrefUtils.readString(cacheContentKey, null);
            cacheTimestamp = APPrefUtils.readLong(cacheTimestampKey, -1);
            // An empty IV means nothing can be decrypted, so cached content stored without an IV
            // is not decoded below.
            IVResponse = APPrefUtils.readString(cacheIVKey, "");
            //
            if (cacheContent != null && IVResponse.length() > 0) {
                try {
                    // The raw cached text is stored in the request, flagged as coming from cache,
                    // before decryption.
                    request.setResponseContent(cacheContent, true);
                    // Cached content is decrypted with the same key choice as live responses and
                    // with the IV saved beside it.
                    cacheContent = aesCrypt.decrypt(cacheContent,
                            request.isGenerateCustomKey() ? aesCrypt.getKeyDecrypt() : aesCrypt
                                    .getKeyDecrypt(APWSManager.getLocalConfiguration()), IVResponse);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Offline: the listener gets the decrypted cache and its timestamp on the UI thread,
            // and the call itself is skipped.
            if (!APNetworkUtils.isConnected(APWSManager.getContext())) {
                // The callback needs both a listener and an activity to post to.
                if (request.getOnAPWSCallListener() != null && APWSManager.getActivity() != null) {
                    APWSManager.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            request.getOnAPWSCallListener()
                                    .onNoConnection(request, cacheContent, cacheTimestamp);
                        }
                    });
                }
                // no connection - cancel request
                isConnectionActive = false;
            }
            // Returning false makes onPostExecute call only doAfter.
            if (isCancelled() || !isConnectionActive) {
                return false;
            }

            try {

                // check post and get parameters
                if (request.getGetParams() == null) {
                    // Empty maps replace missing ones so the loops below can read them without
                    // null checks.
                    request.setGetParams(new LinkedHashMap<String, String>());
                }
                if (request.getPostParams() == null) {
                    request.setPostParams(new LinkedHashMap<String, String>());
                }
                if (request.getHeaders() == null) {
                    request.setHeaders(new LinkedHashMap<String, String>());
                }

                // set finals globals
                request.setDateStart(System.currentTimeMillis());
                // Start time kept for the response-time statistic taken after the call.
                final long beforeExecutionTime = request.getDateStart();
                // Age of the cache in milliseconds, or -1 when there is no content or timestamp:
                // start 10,000 and stored 4,000 give 6,000.
                long cacheAge =
                        cacheTimestamp == -1 || cacheContent == null ? -1 : request.getDateStart() - cacheTimestamp;

                // use onlineConfig to determine cache state
                long tmpOnlineCacheTime = APWSManager.getOnlineConfiguration().getComponents().getCache().getMaxAge();
                // The request's own maximum age, lowered below by the online configuration.
                long tmpCacheTimeFromRequest = request.getCacheMaxAge();

                // A positive online value smaller than the request's value wins: request 60,000
                // with online 30,000 gives 30,000.
                if (tmpOnlineCacheTime > 0 && tmpOnlineCacheTime < tmpCacheTimeFromRequest) {
                    APLog.printAPLog(APLog.Level.VERBOSE, APWSManager.class,
                            String.valueOf(request.getMethod()) + " - " + request.getAction() + " timeout overrided by online configuration");
                    tmpCacheTimeFromRequest = Math.min(tmpCacheTimeFromRequest,
                            APWSManager.getOnlineConfiguration().getComponents().getCache().getMaxAge());
                }

                // MaxAge depasse -> remove cache
                if (cacheAge > tmpCacheTimeFromRequest) {
                    // An expired entry is removed from preferences, so neither this call nor a
                    // later one reads it.
                    APPrefUtils.remove(cacheContentKey);
                    APPrefUtils.remove(cacheContentMd5Key);
                    APPrefUtils.remove(cacheTimestampKey);
                    APPrefUtils.remove(cacheIVKey);
                    // Clearing the content makes the code below call the network.
                    cacheContent = null;
                }

                // LOCAL CACHE
                if (request.isUseLocalCache() && cacheContent != null) {
                    // Filling the decoded response here is what skips the network block below, so
                    // no URL, headers or status are set for a cache answer.
                    request.setResponseContentDecode(cacheContent, true);
                    APLog.printAPLog(APLog.Level.VERBOSE, APWSManager.class,
                            String.valueOf(request.getMethod()) + " - " + request.getAction() + " loaded from local cache");
                }

                // do this only if we need to (request method GET or POST if not use cache
                if (request.getResponseContentDecode() == null) {

                    // extract url
                    URL url = new URL(forgeUrl());
                    // Stored so addToStack can record the URL; it stays null for answers from the
                    // local cache.
                    request.setFinalUrl(url.toString());

                    APLog.printAPLog(APLog.Level.VERBOSE, APWSManager.class,
                            "URL = " + String.valueOf(request.getMethod()) + " - " + url.toString());
                    // A new connection is opened per request, with the HTTP cache turned off.
                    final HttpURLConnection hUrlConnection = (HttpURLConnection) url.openConnection();
                    hUrlConnection.setUseCaches(false);
                    hUrlConnection.setDoInput(true);
                    final OnAPWSCallListener onAPWSCallListener = request.getOnAPWSCallListener();
                    // Every method other than GET is sent as POST, with the real method in
                    // X-AP-Method: a PUT goes out as POST with X-AP-Method set to PUT.
                    if (request.getMethod() != HttpMethod.GET) {
                        hUrlConnection.setDoOutput(true);
                        hUrlConnection.setRequestMethod("POST");
                        APWSConnection.this.addHeaderToRequest(hUrlConnection, "X-AP-Method", request.getMethod().toString());
                        // The body is multipart, separated by the boundary from onPreExecute.
                        hUrlConnection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

                        // get total and current
                        long totalSize = 0;
                        // Total upload size is only summed when a listener will hear progress;
                        // otherwise it is 0.
                        if (onAPWSCallListener != null) {
                            if (request.getPostParams() != null) {
                                for (Object key : request.getPostParams().keySet()) {
                                    // Text values count their bytes in the default charset: one
                                    // value "abc" and a 2048-byte file give 2051.
                                    totalSize += ((String) request.getPostParams().get(key)).getBytes().length;
                                }
                            }
                            if (request.getFiles() != null) {
                                for (Object keyForField : request.getFiles().keySet()) {
                                    HashMap<String, byte[]> fileData = (HashMap<String, byte[]>) request.getFiles().get(keyForField);
                                    for (Object key : fileData.keySet()) {
                                        totalSize += fileData.get(key).length;
                                    }
                                }
                            }
                        }
                        request.setSizeToUpload(totalSize);
                        // Upload progress restarts at 0 for this call.
                        request.setSizeUploaded(0);
                    } else {
                        // GET requests send no body and only use query parameters.
                        hUrlConnection.setRequestMethod("GET");
                    }

                    // set headers
                    request.setFinalHeaders(request.getHeaders());
                    // Files turn the secure parameter flag off, matching the later rule that
                    // bodies with files are never encrypted.
                    HashMap<String, String> systemHeaders = APWSManager.getSdkHeaders(request,
                            request.isEncodeRequest() ? aesCrypt : null, request.getFiles().size() > 0 ? false : true);

                    for (String key : systemHeaders.keySet()) {
                        // SDK headers are put after the request's own, so on equal names the SDK
                        // value wins.
                        request.getFinalHeaders().put(key, systemHeaders.get(key));
                    }
                    
                    // cache parameters
                    if (request.isUseLocalCacheIfNoChange() && cacheContent != null) {
                        // The stored MD5 of the cached body is sent so the answer can tell whether
                        // the content changed.
                        String currentCacheMd5 = APPrefUtils.readString(cacheContentMd5Key, null);
                        if (currentCacheMd5 != null) {
                            request.getFinalHeaders().put("X-AP-CurrentCache", currentCacheMd5);
                        }
                    }

                    // add headers to request
                    for (Object key : request.getFinalHeaders().keySet()) {
                        // Values are sent as they are; the headers map holds strings only.
                        final String currentKey = (String) key;
                        final String value = (String) request.getFinalHeaders().get(key);
                        addHeaderToRequest(hUrlConnection, currentKey, value);
                    }

                    // Checked between steps so an interrupted task stops before more data is
                    // written.
                    if (isCancelled()) {
                        return false;
                    }

                    // get buffer to add parameters
                    OutputStream outputStream = null;
                    // Only created for non-GET methods; the writer autoflushes on println but
                    // appends here are flushed by hand.
                    PrintWriter writer = null;
                    // This accumulates the whole text-part section. It is written after all file
                    // parts, so files come first in the body.
                    String multipartBody = "";
                    // Plain "&key=value" text for the debug stack: parameters a=1 and b=2 give
                    // "&a=1&b=2".
                    String finalBody = "";

                    if (request.getMethod() != HttpMethod.GET) {

                        // Opening the output stream commits the headers set so far.
                        outputStream = hUrlConnection.getOutputStream();
                        writer = new PrintWriter(new OutputStreamWriter(outputStream, request.getCharset()), true);

                        // Each POST value becomes one text part with its own name and charset
                        // header.
                        for (Object key : request.getPostParams().keySet()) {
                            String keyStr = (String) key;
                            // add post parameters
                            multipartBody += "--" + boundary;
                            multipartBody += LINE_FEED;
                            multipartBody += "Content-Disposition: form-data; name=\"" + keyStr + "\"";
                            multipartBody += LINE_FEED;
                            multipartBody += "Content-Type: text/plain; charset=" + request.getCharset();
                            multipartBody += LINE_FEED;
                            multipartBody += LINE_FEED;
                            multipartBody += request.getPostParams().get(key);
                            multipartBody += LINE_FEED;
                            finalBody += "&" + keyStr + "=" + request.getPostParams().get(key);
                        }

                    }
                    // Set for GET too, where it stays empty.
                    request.setFinalBody(finalBody);
                    if (isCancelled()) {
                        return false;
                    }

                    // write data to request (only if method is different that GET)
                    if (request.getMethod() != HttpMethod.GET) {
                        // Files are written first, straight to the stream, while the text parts
                        // wait in multipartBody.
                        for (Object fileField : request.getFiles().keySet()) {
                            //get the list of files in key
                            final HashMap<String, byte[]> files = (HashMap<String, byte[]>) request.getFiles().get(fileField);
                            String currentField = fileField.toString();
                            if (files.size() > 1) {
                                // A field with several files is named with brackets: "photos" with
                                // two files becomes "photos[]".
                                currentField += "[]";
                            }
                            for (Object file : files.keySet()) {
                                String fileName = file.toString();

                                // write to request
                                final byte[] fileByte = files.get(file);
                                // Each file part streams its bytes through the same output stream
                                // the writer wraps.
                                addFileToRequest(writer, outputStream, currentField, fileName, fileByte);
                            }
                        }

                    }
                    if (isCancelled()) {
                        return false;
                    }

                    if (request.getMethod() != HttpMethod.GET) {
                        // close multipart
                        multipartBody += "--" + boundary + "--" + LINE_FEED;
                        //check if we need to crypt data
                        if (request.getFiles().size() <= 0 && request.isEncodeRequest()) {
                            // Only bodies without files are encrypted, and then the whole text
                            // section, closing boundary included, becomes one encrypted string.
                            multipartBody = aesCrypt.encrypt(multipartBody);
                        }

                        // write cipher
                        writer.append(multipartBody);
                        // Closing the writer also closes the underlying output stream, which ends
                        // the request body.
                        writer.flush();
                        writer.close();
                    }

                    if (isCancelled()) {
                        return false;
                    }
                    // Reading the status code sends the request if not done yet and waits for the
                    // answer.
                    final int iHttpResponse = hUrlConnection.getResponseCode();

                    // change the ending date of task
                    request.setDateEnd(System.currentTimeMillis());
                    // set the responseCode
                    request.setResponseHttpCode(iHttpResponse);

                    //check best ws time
                    APAPIData.getInstance().addTimeResponseWS(request.getDateEnd() - beforeExecutionTime);

                    // The response is read from the error stream for statuses of 300 or more, else
                    // from the input stream.
                    final StringBuilder sbResponseContent = new StringBuilder();
                    BufferedReader bufferedReader;
                    if (APWSManager.isError(iHttpResponse)) {
                        bufferedReader = new BufferedReader(
                                new InputStreamReader(hUrlConnection.getErrorStream()));
                    } else {
                        bufferedReader = new BufferedReader(new InputStreamReader(hUrlConnection.getInputStream()));
                    }

                    // get max length
                    final long max = hUrlConnection.getContentLength();

                    // The body is read in chunks of up to 4096 characters.
                    CharBuffer charBuffer = CharBuffer.allocate(4096);
                    int charRead;
                    long current = 0;
                    while ((charRead = bufferedReader.read(charBuffer)) >= 0) {
                        // current counts characters, while max is the content length in bytes, so
                        // progress is only approximate for multi-byte text.
                        current += charRead;
                        // Progress is reported only when the server sent a length; unknown length
                        // gives -1.
                        if (onAPWSCallListener != null && max > 0) {
                            onAPWSCallListener.onDownloadProgressChanged(request, max, current);
                        }
                        // flip limits the buffer to the characters just read before appending, and
                        // clear readies it for the next read.
                        sbResponseContent.append(charBuffer.flip());
                        charBuffer.clear();
                    }

                    //set total downloaded
                    request.setSizeDownloaded(current);

                    // The stream is closed before the connection is ended below.
                    bufferedReader.close();

                    // get secret IV
                    IVResponse = hUrlConnection.getHeaderField("X-AP-Secret");

                    // disconnect
                    hUrlConnection.disconnect();

                    // store the response content
                    request.setResponseContent(sbResponseContent.toString(), false);

                    // A response is decrypted only when the request asks for it and the answer
                    // carried an IV; otherwise the raw text is used.
                    String decryptedString;
                    if (request.isEncodeResponse() && IVResponse != null) {
                        String decryptedKey = request.isGenerateCustomKey() ? aesCrypt.getKeyDecrypt() : aesCrypt
                                .getKeyDecrypt(APWSManager.getLocalConfiguration());
                        decryptedString = aesCrypt.decrypt(sbResponseContent.toString(), decryptedKey, IVResponse);
                    } else {
                        decryptedString = sbResponseContent.toString();
                    }
                    // Setting the decoded content marks it as not from cache.
                    request.setResponseContentDecode(decryptedString, false);
                    APLog.printAPLog(APLog.Level.VERBOSE, APWSManager.class,
                            String.valueOf(request.getMethod()) + " - " + request.getAction()
                                    + " loaded from WS call");

                    // check MD5
                    if (request.getResponseContentDecode() != null
                            && checkMD5(request.getResponseContentDecode()) != null
                            && request.isUseLocalCacheIfNoChange()) {

                        // get cache: cacheContent was already decrypted, with its own IV, when it
                        // was read
                        request.setResponseContent(cacheContent, true);
                        // An answer that parses as a cache bean means the content did not change,
                        // so the decrypted cache replaces it in both raw and decoded form.
                        request.setResponseContentDecode(cacheContent, true);
                        APLog.printAPLog(APLog.Level.VERBOSE, APWSManager.class,
                                String.valueOf(request.getMethod()) + " - " + request.getAction()
                                        + " loaded from local cache, because  MD5 is the same");
                    }
                }

                // set parsed response
                request.setResponseObject(parseResponse(request.getResponseContentDecode()));
            } catch (final Exception e) {
                // Any failure in the call leaves a null response object, which onPostExecute
                // reports through onError.
                APLog.printError(APWSManager.class, e);
                request.setResponseObject(null);
            }

            // Success is returned even after a failed call; only cancellation makes it false.
            if (isCancelled()) {
                return false;
            }

            return true;
        }

        /**
         * Runs on the UI thread after doInBackground, and also through onCancelled; it counts the
         * call, saves stack and cache in the background, lets the queue go on, then calls the
         * listener.
         */
        @Override
        protected void onPostExecute(final Boolean isSuccess) {
            // The call counter receives the status code, which stays at the request's default when
            // no call was made.
            APAPIData.getInstance().countCallWS(request.getResponseHttpCode());

            /**
             * Stack and cache saving run on a background thread
             */
            new Thread(
                    new Runnable() {
                        // Stack and cache writes run on a separate thread, so they may still be
                        // running when the listener callbacks below fire.
                        @Override
                        public void run() {
                            //Add the request to the request stack for debug

                            if(request.getAction()!= null){
                                // addToStack is synchronized, so parallel requests finishing
                                // together cannot overwrite each other's entries.
                                addToStack(request);
                            }
                            // Save response in cache
                            if (request.getResponseContent() != null && !request.isRetrievedFromCache() && !APWSManager.isError(request.getResponseHttpCode()) && (request.isUseLocalCacheIfNoChange() || request.isUseLocalCacheOnError() || request.isUseLocalCache()) && (request.isUseLocalCache() || request.isUseLocalCacheOnError() || request.isUseLocalCacheIfNoChange())) {
                                // Only a fresh, non-error response of a request with a cache flag
                                // is stored, in its raw and possibly encrypted form, together with
                                // the IV that decrypts it.
                                APPrefUtils.writeString(cacheContentKey, request.getResponseContent());
                                APPrefUtils.writeString(cacheIVKey, IVResponse);
                                String md5Computed;
                                try {
                                    // The MD5 is taken from the raw stored text as UTF-8 bytes; it
                                    // is the value later sent as X-AP-CurrentCache.
                                    md5Computed = APHashUtil.encryptToMd5(request.getResponseContent().getBytes("UTF-8"));
                                } catch (UnsupportedEncodingException e) {
                                    md5Computed = APHashUtil.encryptToMd5(request.getResponseContent());
                                }
                                APPrefUtils.writeString(cacheContentMd5Key, md5Computed);
                                // Only local-cache requests store a time; without it cacheAge
                                // stays -1 and the entry never expires by age.
                                if (request.isUseLocalCache()) {
                                    APPrefUtils.writeLong(cacheTimestampKey, request.getDateEnd());
                                }
                                APLog.printAPLog(APLog.Level.VERBOSE, APWSManager.class,
                                        String.valueOf(request.getMethod()) + " - " + request.getAction()
                                                + " saved in cache");
                            }

                        }
                    }
            ).start();

            // The queue moves on before the listener is called, so the next request may start
            // while callbacks run.
            APWSManager.onRequestFinished(request);
            // Failure, cancellation and offline runs only get doAfter.
            if (isSuccess == null || !isSuccess) {
                if (request.getOnAPWSCallListener() != null) {
                    request.getOnAPWSCallListener().doAfter(request);
                }
            } else {
                // A task cancelled after succeeding calls no listener method here.
                if (isCancelled()) {
                    return;
                }
                if (request.getOnAPWSCallListener() != null) {
                    // if http code is error
                    if (APWSManager.isError(request.getResponseHttpCode())) {
                        // Error statuses pass the decoded body, which was read from the error
                        // stream.
                        request.getOnAPWSCallListener()
                                .onError(request, request.getResponseHttpCode(), request.getResponseContentDecode());
                    } else if (request.getResponseObject() != null) {
                        request.getOnAPWSCallListener().onResponse(request, request.getResponseObject());

                    } else {
                        request.getOnAPWSCallListener()
                                .onError(request, request.getResponseHttpCode(), request.getResponseContentDecode());
                    }
                    if (request.getOnAPWSCallListener() != null) {
                        // doAfter always comes last, after onError or onResponse.
                        request.getOnAPWSCallListener().doAfter(request);
                    }
                }
            }
        }

        /**
         * A cancelled task gets no onPostExecute: it is finished the same way, so the queue goes
         * on and doAfter is delivered.
         */
        @Override
        protected void onCancelled(Boolean isSuccess) {
            // A task cancelled in onPreExecute or during the call still passes through
            // onPostExecute and onRequestFinished.
            onPostExecute(false);
        }

        /**
         * check md 5
         *
         * @param json String
         * @return the parsed cache bean, or null if the content is not one
         */
        private APWSCache checkMD5(String json) {
            // A new Jackson mapper reads the whole text as a cache bean; any text that does not
            // map gives null, which doInBackground treats as changed content.
            try {
                return new ObjectMapper().readValue(json, APWSCache.class);
            } catch (Exception e) {
                return null;
            }
        }

        /**
         * @return String URL
         */
        protected String forgeUrl() {

            // create end point host
            String host = null;

            // Builds host, action and query for the standard connection.
            String appName = APWSManager.getLocalConfiguration().getAppName() != null
                    ? APWSManager.getLocalConfiguration().getAppName()
                    : APWSManager.getLocalConfiguration().getAppName();

            if (request.isSdkRequest()) {
                // A non-empty specific host from the configuration wins; otherwise the host is
                // built from the app name, with a separate name form for SDK requests.
                host = APWSManager.getLocalConfiguration().getSpecificHostForSDKRequests() != null && !APWSManager.getLocalConfiguration().getSpecificHostForSDKRequests().isEmpty()
                        ? APWSManager.getLocalConfiguration().getSpecificHostForSDKRequests()
                        : "https://sdk-" + appName + ".apnl.ws";
            } else {
                host = APWSManager.getLocalConfiguration().getSpecificHostForRequests() != null && !APWSManager.getLocalConfiguration().getSpecificHostForRequests().isEmpty()
                        ? APWSManager.getLocalConfiguration().getSpecificHostForRequests()
                        : "https://" + appName + ".apnl.ws";
            }


            // add action
            String urlAction = host;
            // A missing leading slash is added: action "v4/list" becomes host + "/v4/list".
            if (!request.getAction().startsWith("/")) {
                urlAction += "/";
            }
            urlAction += request.getAction();

            // add get parameters
            Map<String, String> listGetParams = request.getGetParams();
            // Values are URL-encoded in UTF-8 and keys are not: {a: "b c", d: "1"} gives
            // "?a=b+c&d=1".
            if (listGetParams != null && listGetParams.size() > 0) {
                urlAction += "?";
                for (String key : listGetParams.keySet()) {
                    try {
                        urlAction += key + "=" + URLEncoder.encode(listGetParams.get(key), "UTF-8") + "&";
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
                // Removes the trailing "&" left by the loop.
                urlAction = urlAction.substring(0, urlAction.length() - 1);
            }
            Log.d("SDK", "Call url : " + urlAction);
            return urlAction;
        }

        /**
         * Get the Java object (return object) from string response
         *
         * @param response - your json string to parse
         * @return the parsed object
         */
        private Object parseResponse(String response) {
            // Converts the decoded text to the request's response class; any failure gives null,
            // which onPostExecute reports through onError.
            try {
                final Class classToParse = request.getResponseObjectClass();
                // String requests get the text as it is, even when it is null.
                if (classToParse == String.class) {
                    return response;
                } else if (classToParse == JSONObject.class) {
                    try {
                        // Malformed JSON gives null for both JSONObject and JSONArray requests.
                        return new JSONObject(response);
                    } catch (JSONException e) {
                        return null;
                    }
                } else if (classToParse == JSONArray.class) {
                    try {
                        return new JSONArray(response);
                    } catch (JSONException e) {
                        return null;
                    }
                } else {
                    // Any other class is filled by Jackson from the JSON text.
                    return new ObjectMapper().readValue(response, classToParse);
                }

            } catch (final Exception e) {
                APLog.printError(APWSManager.class, e);
                return null;
            }
        }

        /**
         * add string to request
         *
         * @param writer the stream writer
         * @param name the form part name
         * @param text the text
         * @throws IOException
         */
        private void addFormDataToRequest(final Writer writer, final String name, final String text) throws IOException {
            // Writes one text part using the same layout as the parts doInBackground builds in
            // multipartBody.
            writer.append("--" + boundary).append(LINE_FEED);
            writer.append("Content-Disposition: form-data; name=\"" + name + "\"")
                    .append(LINE_FEED);
            writer.append("Content-Type: text/plain; charset=" + request.getCharset())
                    .append(LINE_FEED);
            writer.append(LINE_FEED);
            writer.append(text).append(LINE_FEED);
            // Flushing sends the part before progress is reported.
            writer.flush();

            //add the progress listener
            if (request.getOnAPWSCallListener() != null) {
                //get the uploaded size
                long tmpSize = text.getBytes().length;

                // increase progress
                request.getOnAPWSCallListener()
                        .onUploadProgressChanged(request, name, tmpSize, tmpSize, request.getSizeToUpload(),
                                request.getSizeUploaded() + tmpSize);
                request.setSizeUploaded(request.getSizeUploaded() + tmpSize);
            }
        }

        /**
         * Add file to request
         *
         * @param writer       StringWriter
         * @param outputStream outputStream
         * @param fieldName    String
         * @param fileName     String
         * @param bytes        byte[]
         * @throws IOException.
         */
        private void addFileToRequest(final Writer writer, final OutputStream outputStream, final String fieldName,
                final String fileName, final byte[] bytes) throws IOException {
            // Writes one file part: text headers through the writer, then raw bytes straight to
            // the stream.
            final OnAPWSCallListener onAPWSCallListener = request.getOnAPWSCallListener();

            // Send binary file.
            writer.append("--" + boundary).append(LINE_FEED);
            // The part header names the form field and the file name as given.
            writer.append("Content-Disposition: form-data; name=\"" + fieldName + "\"; filename=\"" + fileName + "\"")
                    .append(LINE_FEED);
            // Content type is guessed from the file name's extension.
            writer.append("Content-Type: " + URLConnection.guessContentTypeFromName(fileName))
                    .append(LINE_FEED);
            writer.append("Content-Transfer-Encoding: binary").append(LINE_FEED);
            writer.append(LINE_FEED);
            // The writer must be flushed before the raw bytes so the part headers reach the stream
            // first.
            writer.flush();

            //now split file and write part by part
            int current = 0;
            // part holds the bytes left to write, capped at 1024 per step.
            int part = bytes.length;

            //loop to write file by parts (to get the progress)
            while (part > 0) {
                //build part (1kb
                if (part > 1024) {
                    // A 2500-byte file is written as 1024, 1024 and 452 bytes; an empty file skips
                    // the loop.
                    part = 1024;
                }
                // write to output
                outputStream.write(bytes, current, part);

                // update current
                current += part;

                // increase progress
                if (onAPWSCallListener != null) {
                    // Progress reports the file's size and bytes written so far, plus the running
                    // request total.
                    request.getOnAPWSCallListener()
                            .onUploadProgressChanged(request, fieldName, bytes.length, current, request.getSizeToUpload(),
                                    request.getSizeUploaded() + part);
                    request.setSizeUploaded(request.getSizeUploaded() + part);
                }

                // remaining bytes to write
                part = bytes.length - current;

            }
            // The bytes are flushed before the writer appends the line end that closes the part.
            outputStream.flush();

            writer.append(LINE_FEED);
            writer.flush();
        }

        /**
         * add headers to request
         *
         * @param connection URLConnection
         * @param paramName String
         * @param paramValue String
         */
        private void addHeaderToRequest(URLConnection connection, String paramName, String paramValue) {
            // addRequestProperty adds a value rather than replacing one, so a repeated header name
            // is sent with several values.
            connection.addRequestProperty(paramName, paramValue);
        }

    }

    ////ENUM TYPE ////
    public static enum HttpMethod {

        /**
         * Each constant keeps its HTTP verb, which toString returns for logs and the X-AP-Method
         * header.
         */
        GET("GET"), POST("POST"), PATCH("PATCH"), PUT("PUT"), DELETE("DELETE");

        private final String method;

        HttpMethod(String method) {
            this.method = method;
        }

        /**
         * Compare with this name.
         *
         * @param otherName String
         * @return boolean
         */
        public boolean equalsName(String otherName) {
            // Case-sensitive match against the verb; null never matches.
            return otherName == null ? false : method.equals(otherName);
        }


        public String toString() {
            return this.method;
        }
    }

    public static enum OutputFormat {

        /**
         * Each constant keeps the MIME type that toString returns for the Accept header.
         */
        XML("application/xml"), JSON("application/json");

        private final String outputFormat;

        OutputFormat(String format) {
            this.outputFormat = format;
        }

        /**
         * @param otherName String
         * @return boolean
         */
        public boolean equalsName(String otherName) {
            // Case-sensitive match against the MIME type; null never matches.
            return otherName == null ? false : outputFormat.equals(otherName);
        }


        public String toString() {
            return this.outputFormat;
        }
    }

}
