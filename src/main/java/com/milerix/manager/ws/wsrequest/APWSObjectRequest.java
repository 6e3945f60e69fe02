package com.milerix.manager.ws.wsrequest;

import com.milerix.manager.ws.APWSManager;

/**
 * A request whose answer is handed to the listener as an instance of the given class (String,
 * JSONObject, JSONArray, or a Jackson bean).
 */
public class APWSObjectRequest<T> extends APWSRequest<T> {

    public APWSObjectRequest(APWSManager.HttpMethod method, String action, Class<T> responseObjectClass) {
        super(method, action, responseObjectClass);
    }
}
