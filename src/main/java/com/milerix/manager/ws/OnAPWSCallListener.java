package com.milerix.manager.ws;

import com.milerix.manager.ws.wsrequest.APWSRequest;

/**
 * Callbacks of a web-service call, delivered on the main thread. Only onResponse must be written;
 * the others do nothing unless overridden.
 */
public abstract class OnAPWSCallListener<T> {

    public abstract void onResponse(APWSRequest request, T response);

    public void onError(APWSRequest request, int httpCode, String content) {
    }

    public void doBefore(APWSRequest request) {
    }

    public void doAfter(APWSRequest request) {
    }

    public void onCancel() {
    }

    /** No network: the cached content (or null) and its time (-1 when none) are handed over. */
    public void onNoConnection(APWSRequest request, String cachedContent, long cacheTimestamp) {
    }

    public void onUploadProgressChanged(APWSRequest request, String fieldName, long fileSize, long fileSent,
            long totalToUpload, long totalUploaded) {
    }

    public void onDownloadProgressChanged(APWSRequest request, long max, long current) {
    }
}
