package com.milerix.manager.ws.wsrequest;

import com.milerix.manager.ws.APWSManager;

/**
 * A request whose answer is handed to the listener as the body text.
 */
public class APWSStringRequest extends APWSObjectRequest<String> {

    public APWSStringRequest(APWSManager.HttpMethod method, String action) {
        super(method, action, String.class);
    }
}
