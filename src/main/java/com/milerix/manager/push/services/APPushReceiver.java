package com.milerix.manager.push.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.milerix.manager.push.APPushManager;

/**
 * Entry point of incoming pushes: the push service delivers each push as a broadcast with its
 * extras (sender, idPush, message, url, aps, datas), handed on to APPushManager.
 */
public class APPushReceiver extends BroadcastReceiver {

    public static final String ACTION_PUSH = "com.milerix.push.RECEIVE";

    @Override
    public void onReceive(Context context, Intent intent) {
        APPushManager.processPush(context, intent);
    }
}
