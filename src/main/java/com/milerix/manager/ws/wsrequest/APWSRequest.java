/*
 * Holds the inputs of a web-service call and, in a second group of fields, what the call produced.
 * Callers build a request with a method, an action and the class to parse into. They fill the
 * parameter maps and flags, then attach a listener. The result fields hold the final url, body and
 * headers, timings, HTTP code, raw and decoded content, the parsed object and transfer sizes, each
 * with a setter. Since equals and hashCode are not overridden, two requests with identical fields
 * are still different keys.
 */
package com.milerix.manager.ws.wsrequest;

import com.milerix.manager.ws.APWSManager;
import com.milerix.manager.ws.OnAPWSCallListener;
import com.milerix.util.APHashUtil;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One web-service call: what to send (method, action, parameters, headers, files, cache and crypto
 * flags) and, once APWSManager has run it, what came back. Equality is identity: APWSManager keys
 * its running connections by request.
 */
public class APWSRequest<T> {

    private final APWSManager.HttpMethod method;
    private final String action;
    private final Class responseObjectClass;
    private String tag;
    /**
     * Charset has no setter, so it stays UTF-8.
     */
    private String charset = "UTF-8";
    /**
     * No setter either, so the output format stays JSON.
     */
    private APWSManager.OutputFormat outputFormat = APWSManager.OutputFormat.JSON;
    private OnAPWSCallListener<?> onAPWSCallListener;
    private boolean cancelled;
    /**
     * No setter, so this stays true.
     */
    private boolean acceptParallelRequest = true;
    private boolean sdkRequest;
    private boolean sendUserToken;
    /**
     * encodeRequest, encodeResponse and generateCustomKey have getters only, so they stay false.
     */
    private boolean encodeRequest;
    private boolean encodeResponse;
    private boolean generateCustomKey;
    private boolean useLocalCache;
    private boolean useLocalCacheOnError;
    private boolean useLocalCacheIfNoChange;
    /**
     * The default of Long.MAX_VALUE makes the usable age effectively unlimited until a caller sets
     * a smaller one.
     */
    private long cacheMaxAge = Long.MAX_VALUE;

    /**
     * Insertion-ordered maps keep parameters in the order they were added, which keeps
     * getCacheKey's text the same for the same sequence of adds; the same pairs added in another
     * order give another key.
     */
    private LinkedHashMap<String, String> getParams = new LinkedHashMap<>();
    private LinkedHashMap<String, String> postParams = new LinkedHashMap<>();
    private LinkedHashMap<String, String> headers = new LinkedHashMap<>();
    /**
     * No setter and starts null, so getDataParams returns null.
     */
    private LinkedHashMap<String, String> dataParams;
    /**
     * Final and handed out directly by getFiles, so files are added by putting into the returned
     * map.
     */
    private final Map<String, HashMap<String, byte[]>> files = new LinkedHashMap<>();

    /**
     * From here on, fields describe the call as it was sent and its result, not what the caller
     * asked for.
     */
    private String finalUrl;
    private String finalBody;
    private Map<String, String> finalHeaders = new LinkedHashMap<>();
    private long dateStart;
    private long dateEnd;
    private int responseHttpCode;
    private String responseContent;
    private String responseContentDecode;
    private boolean retrievedFromCache;
    private T responseObject;
    private long sizeToUpload;
    private long sizeUploaded;
    private long sizeDownloaded;

    /**
     * The answer type defaults to String.
     */
    public APWSRequest(APWSManager.HttpMethod method, String action) {
        this(method, action, String.class);
    }

    /**
     * Protected: outside this package, only subclasses choose the response class, which ties it to
     * T.
     */
    protected APWSRequest(APWSManager.HttpMethod method, String action, Class responseObjectClass) {
        this.method = method;
        this.action = action;
        this.responseObjectClass = responseObjectClass != null ? responseObjectClass : String.class;
    }

    public APWSManager.HttpMethod getMethod() {
        return method;
    }

    public String getAction() {
        return action;
    }

    public Class getResponseObjectClass() {
        return responseObjectClass;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getCharset() {
        return charset;
    }

    public APWSManager.OutputFormat getOutputFormat() {
        return outputFormat;
    }

    public OnAPWSCallListener getOnAPWSCallListener() {
        return onAPWSCallListener;
    }

    public void setOnAPWSCallListener(OnAPWSCallListener<?> onAPWSCallListener) {
        this.onAPWSCallListener = onAPWSCallListener;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    public boolean isAcceptParallelRequest() {
        return acceptParallelRequest;
    }

    public boolean isSdkRequest() {
        return sdkRequest;
    }

    public void setIsSdkRequest(boolean sdkRequest) {
        this.sdkRequest = sdkRequest;
    }

    public boolean isSendUserToken() {
        return sendUserToken;
    }

    public void setSendUserToken(boolean sendUserToken) {
        this.sendUserToken = sendUserToken;
    }

    public boolean isEncodeRequest() {
        return encodeRequest;
    }

    public boolean isEncodeResponse() {
        return encodeResponse;
    }

    public boolean isGenerateCustomKey() {
        return generateCustomKey;
    }

    public boolean isUseLocalCache() {
        return useLocalCache;
    }

    public void setUseLocalCache(boolean useLocalCache) {
        this.useLocalCache = useLocalCache;
    }

    public boolean isUseLocalCacheOnError() {
        return useLocalCacheOnError;
    }

    public void setUseLocalOnError(boolean useLocalCacheOnError) {
        this.useLocalCacheOnError = useLocalCacheOnError;
    }

    public boolean isUseLocalCacheIfNoChange() {
        return useLocalCacheIfNoChange;
    }

    public void setUseLocalIfNoChange(boolean useLocalCacheIfNoChange) {
        this.useLocalCacheIfNoChange = useLocalCacheIfNoChange;
    }

    /** Milliseconds a locally cached answer stays usable. */
    public long getCacheMaxAge() {
        return cacheMaxAge;
    }

    public void setCacheMaxAge(long cacheMaxAge) {
        this.cacheMaxAge = cacheMaxAge;
    }

    /**
     * Suffix of the cache preference keys: one entry per method, host kind, action and parameters,
     * so two calls to the same action with other fields do not share an answer.
     */
    public String getCacheKey() {
        // Joins the method, the sdkRequest flag, the action and both maps' text, then hashes it to
        // MD5. For example, "GET true /v4/sdk/texts/ {lang=fr} {}" differs from the same text with
        // {lang=en}, so each language gets its own entry. Headers, files and the other flags are
        // not part of the key.
        return APHashUtil.encryptToMd5(method + " " + sdkRequest + " " + action + " " + getParams + " " + postParams);
    }

    public LinkedHashMap<String, String> getGetParams() {
        return getParams;
    }

    public void setGetParams(LinkedHashMap<String, String> getParams) {
        this.getParams = getParams;
    }

    public void addGetParam(String key, String value) {
        // Re-creates the map because setGetParams may have set it to null.
        if (getParams == null) {
            getParams = new LinkedHashMap<>();
        }
        getParams.put(key, value);
    }

    public LinkedHashMap<String, String> getPostParams() {
        return postParams;
    }

    public void setPostParams(LinkedHashMap<String, String> postParams) {
        this.postParams = postParams;
    }

    public void addPostParam(String key, String value) {
        // Same null guard as addGetParam, for setPostParams(null).
        if (postParams == null) {
            postParams = new LinkedHashMap<>();
        }
        postParams.put(key, value);
    }

    public LinkedHashMap<String, String> getHeaders() {
        return headers;
    }

    public void setHeaders(LinkedHashMap<String, String> headers) {
        this.headers = headers;
    }

    public LinkedHashMap<String, String> getDataParams() {
        return dataParams;
    }

    /** Field name, then file name, then the file's bytes. */
    public Map<String, HashMap<String, byte[]>> getFiles() {
        return files;
    }

    public String getFinalUrl() {
        return finalUrl;
    }

    public void setFinalUrl(String finalUrl) {
        this.finalUrl = finalUrl;
    }

    public String getFinalBody() {
        return finalBody;
    }

    public void setFinalBody(String finalBody) {
        this.finalBody = finalBody;
    }

    public Map<String, String> getFinalHeaders() {
        return finalHeaders;
    }

    public void setFinalHeaders(LinkedHashMap<String, String> headers) {
        // Copies the given headers, or starts empty on null, so later changes to the caller's map
        // do not reach finalHeaders and this setter never leaves it null.
        this.finalHeaders = new LinkedHashMap<>(headers != null ? headers : new LinkedHashMap<String, String>());
    }

    public long getDateStart() {
        return dateStart;
    }

    public void setDateStart(long dateStart) {
        this.dateStart = dateStart;
    }

    public long getDateEnd() {
        return dateEnd;
    }

    public void setDateEnd(long dateEnd) {
        this.dateEnd = dateEnd;
    }

    public int getResponseHttpCode() {
        return responseHttpCode;
    }

    public void setResponseHttpCode(int responseHttpCode) {
        this.responseHttpCode = responseHttpCode;
    }

    public String getResponseContent() {
        return responseContent;
    }

    /**
     * Both content setters overwrite retrievedFromCache, so the flag follows whichever of them was
     * called last.
     */
    public void setResponseContent(String content, boolean fromCache) {
        this.responseContent = content;
        this.retrievedFromCache = fromCache;
    }

    public String getResponseContentDecode() {
        return responseContentDecode;
    }

    public void setResponseContentDecode(String content, boolean fromCache) {
        this.responseContentDecode = content;
        this.retrievedFromCache = fromCache;
    }

    public boolean isRetrievedFromCache() {
        return retrievedFromCache;
    }

    public T getResponseObject() {
        return responseObject;
    }

    @SuppressWarnings("unchecked")
    public void setResponseObject(Object responseObject) {
        // Unchecked cast: a value of the wrong type is not caught here, only where
        // getResponseObject's result is used as T.
        this.responseObject = (T) responseObject;
    }

    public long getSizeToUpload() {
        return sizeToUpload;
    }

    public void setSizeToUpload(long sizeToUpload) {
        this.sizeToUpload = sizeToUpload;
    }

    public long getSizeUploaded() {
        return sizeUploaded;
    }

    public void setSizeUploaded(long sizeUploaded) {
        this.sizeUploaded = sizeUploaded;
    }

    public void setSizeDownloaded(long sizeDownloaded) {
        this.sizeDownloaded = sizeDownloaded;
    }
}
