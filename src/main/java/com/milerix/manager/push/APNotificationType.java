package com.milerix.manager.push;

/**
 * How a push notification makes itself noticed; chosen with APPushManager.changeNotificationOption.
 */
public enum APNotificationType {
    SOUNDVIBRATE, VIBRATE, SOUND, SILENCE
}
