/*
 * Jackson data holder for a received push; properties it does not declare are ignored, and fields
 * missing from the payload keep their Java defaults (0 for idPush, null for the rest).
 */
package com.milerix.manager.push.bean;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.HashMap;

/**
 * A received push as carried by its notification: id (-1 for the old format), message, link,
 * alert and free data.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class APPushBean {

    private int idPush;
    private String message;
    private String url;
    /**
     * The nested "aps" object, bound to APPushApsBean.
     */
    private APPushApsBean aps;
    /**
     * Free key/value pairs of the push; null when the payload carries none.
     */
    private HashMap<String, String> datas;

    public int getIdPush() {
        return idPush;
    }

    public void setIdPush(int idPush) {
        this.idPush = idPush;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public APPushApsBean getAps() {
        return aps;
    }

    public void setAps(APPushApsBean aps) {
        this.aps = aps;
    }

    public HashMap<String, String> getDatas() {
        return datas;
    }

    public void setDatas(HashMap<String, String> datas) {
        this.datas = datas;
    }
}
