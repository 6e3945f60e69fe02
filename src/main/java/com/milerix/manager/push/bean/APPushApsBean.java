package com.milerix.manager.push.bean;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The "aps" part of a push: the alert text shown in the notification.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class APPushApsBean {

    private String alert;

    public String getAlert() {
        return alert;
    }

    public void setAlert(String alert) {
        this.alert = alert;
    }
}
