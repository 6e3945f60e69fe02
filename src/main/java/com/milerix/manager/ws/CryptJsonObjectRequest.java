/*
 * A Volley JSON-object request whose body can go through an AESCrypt. parseNetworkResponse hands
 * the raw response and the APWSRequest to crypt.decrypt when crypt is set. Otherwise it decodes
 * the bytes with the charset from the headers, or UTF-8 if none is given. It then builds a
 * JSONObject and a cache entry from the headers.
 */
package com.milerix.manager.ws;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonObjectRequest;
import com.milerix.manager.ws.wsrequest.APWSRequest;
import com.milerix.util.security.AESCrypt;

import org.json.JSONObject;

/**
 * Volley JSON request of VolleyAPWSManager: the answer is decrypted with the request's AESCrypt
 * when the APWSRequest asks for encrypted answers, then parsed as a JSON object.
 */
public class CryptJsonObjectRequest extends JsonObjectRequest {

    private final AESCrypt crypt;
    private final APWSRequest request;

    public CryptJsonObjectRequest(int method, String url, JSONObject jsonRequest, Response.Listener<JSONObject> listener,
            Response.ErrorListener errorListener, AESCrypt crypt, APWSRequest request) {
        super(method, url, jsonRequest, listener, errorListener);
        this.crypt = crypt;
        this.request = request;
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        try {
            String body = crypt != null ? crypt.decrypt(response, request)
                    : new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
            return Response.success(new JSONObject(body), HttpHeaderParser.parseCacheHeaders(response));
        } catch (Exception e) {
            return Response.error(new ParseError(e));
        }
    }
}
