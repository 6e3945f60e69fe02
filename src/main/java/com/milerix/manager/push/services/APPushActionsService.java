package com.milerix.manager.push.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.milerix.manager.push.APPushManager;

/**
 * Started by a push notification's tap and delete intents; hands each intent to APPushManager.
 */
public class APPushActionsService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            APPushManager.processPushActions(intent);
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
