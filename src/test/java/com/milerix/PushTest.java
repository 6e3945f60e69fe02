/*
 * Robolectric tests of push handling: a broadcast to APPushReceiver posts a notification, a tap is
 * played by starting APPushActionsService with the intent saved in its PendingIntent, and the
 * backend records tracking actions. setUp initialises the SDK on a fresh Backend, gives pushes a
 * small icon and registers a launcher activity so lookups of the app's launch activity find one.
 * The tests cover a tapped push, a push that launches the app, pushes sent without an id, device
 * registration and the silent notification channel.
 */
package com.milerix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.fasterxml.jackson.databind.JsonNode;
import com.milerix.manager.push.APNotificationType;
import com.milerix.manager.push.APPushManager;
import com.milerix.manager.push.services.APPushActionsService;
import com.milerix.manager.push.services.APPushReceiver;
import com.milerix.util.APDeviceUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private Backend backend;
    private Application application;

    @Before
    public void setUp() throws Exception {
        backend = new Backend().start();
        application = SdkTestSupport.initSdk(backend);
        // A notification needs a small icon; any platform drawable serves here.
        MileRixManager.getInstance().getLocalConfiguration().setPushIcon(android.R.drawable.ic_dialog_info);
        ComponentName launcher = new ComponentName(application, Activity.class);
        ShadowPackageManager packageManager = shadowOf(application.getPackageManager());
        // Robolectric's package manager knows no launcher by default, so one is added with a MAIN
        // and LAUNCHER filter.
        packageManager.addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        packageManager.addIntentFilterForActivity(launcher, filter);
    }

    @After
    public void tearDown() {
        SdkTestSupport.finish(backend);
    }

    private Notification receivePush(String id, String alert) {
        // The extras follow the shape the receiver reads: sender apnl, the push id, message, url,
        // an aps JSON carrying the alert, and an empty datas array; the notification is then
        // fetched by the numeric id, so id must parse as an int.
        application.sendBroadcast(new Intent(APPushReceiver.ACTION_PUSH).setPackage(application.getPackageName())
                .putExtra("sender", "apnl").putExtra("idPush", id).putExtra("message", alert)
                .putExtra("url", "https://www.taxiparis.example/promo")
                .putExtra("aps", "{\"alert\":\"" + alert + "\",\"sound\":\"default\"}").putExtra("datas", "[]"));
        // Idling the main looper lets the receiver run before the notification is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager manager = (NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification(Integer.parseInt(id));
    }

    private void deliver(android.app.PendingIntent pendingIntent) {
        Intent intent = shadowOf(pendingIntent).getSavedIntent();
        // Plays a tap: the service is created and handed the intent the content PendingIntent
        // holds, then one second of looper time passes for its dialog and calls.
        Robolectric.buildService(APPushActionsService.class, intent).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private List<String> pushActions() {
        List<String> actions = new ArrayList<>();
        for (JsonNode stat : backend.pushStats) {
            // Each stat becomes "id:action" so tests compare plain strings.
            actions.add(stat.get("id").asInt() + ":" + stat.get("action").asText());
        }
        return actions;
    }

    @Test
    public void aTappedPushShowsItsDialogOnceAndIsTracked() {
        ActivityController<Activity> activity = SdkTestSupport.startSession(backend);
        Notification notification = receivePush("42", "Votre taxi arrive");
        assertNotNull(notification);
        assertEquals("Votre taxi arrive", notification.extras.getString(Notification.EXTRA_TEXT));

        // The first tap shows the push's dialog; its neutral button opens the url in a view
        // started from the session activity.
        deliver(notification.contentIntent);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Votre taxi arrive", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("https://www.taxiparis.example/promo", shadowOf(activity.get()).getNextStartedActivity().getDataString());

        // A second tap must not show a new dialog: the latest one is still the first.
        deliver(notification.contentIntent);
        assertEquals(dialog, ShadowAlertDialog.getLatestAlertDialog());
        // Five stats in all: the receipt plus the actions from the tap and the url button; sorting
        // makes the check independent of their arrival order.
        SdkTestSupport.idleUntil(() -> backend.pushStats.size() >= 5);
        List<String> actions = pushActions();
        java.util.Collections.sort(actions);
        assertEquals(List.of("42:AP_PUSH_RECEIVED", "42:appopen", "42:open", "42:openappopen", "42:urload"), actions);
    }

    @Test
    public void aPushOpeningTheAppShowsItsDialogAtSessionStartOnce() {
        Notification notification = receivePush("43", "Course offerte");
        // With no session running, the tap's saved extras are copied onto the intent that starts
        // the launcher activity, as when the app is opened from the notification.
        Intent launch = shadowOf(notification.contentIntent).getSavedIntent();
        Intent start = new Intent(application, Activity.class).putExtras(launch.getExtras());
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class, start).setup();
        SdkTestSupport.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Course offerte", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // After the dialog, the payload extra is gone from the activity's intent.
        assertFalse(activity.get().getIntent().hasExtra("EXTRA_PUSH_PAYLOAD"));
    }

    @Test
    public void formatThreePushesWithoutUrlOrParamsEachShowTheirDialogWhenTapped() {
        SdkTestSupport.startSession(backend);
        NotificationManager manager = (NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE);
        // Two messages in turn; without idPush each notification is found under id -1, and each
        // tap must show its own message, not the previous one.
        for (String message : new String[]{"Bienvenue", "Course offerte"}) {
            application.sendBroadcast(new Intent(APPushReceiver.ACTION_PUSH).setPackage(application.getPackageName())
                    .putExtra("sender", "apnl").putExtra("message", message));
            shadowOf(Looper.getMainLooper()).idle();
            deliver(shadowOf(manager).getNotification(-1).contentIntent);
            assertEquals(message, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        }
    }

    @Test
    public void registrationAndNotificationOptionsReachTheDevice() {
        // The token reaches the backend in the device's push object with enabled true; an empty
        // token then sets enabled to false.
        APPushManager.sendRegistrationToServer("token-abc");
        SdkTestSupport.idleUntil(() -> backend.devices.containsKey(APDeviceUtils.getDeviceUID()));
        JsonNode push = backend.devices.get(APDeviceUtils.getDeviceUID()).get("push");
        assertEquals("token-abc", push.get("token").asText());
        assertTrue(push.get("enabled").asBoolean());

        APPushManager.sendRegistrationToServer("");
        SdkTestSupport.idleUntil(() -> !backend.devices.get(APDeviceUtils.getDeviceUID()).get("push").get("enabled").asBoolean());

        NotificationManager manager = (NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE);
        // Each push's channel is read back from the notification manager: the first vibrates and
        // has a sound, and after changeNotificationOption with SILENCE the next push uses a
        // channel with neither.
        android.app.NotificationChannel ringing = manager.getNotificationChannel(receivePush("44", "Sonnerie").getChannelId());
        assertTrue(ringing.shouldVibrate());
        assertNotNull(ringing.getSound());
        APPushManager.changeNotificationOption(application, APNotificationType.SILENCE, null);
        android.app.NotificationChannel silent = manager.getNotificationChannel(receivePush("45", "Silence").getChannelId());
        assertFalse(silent.shouldVibrate());
        assertNull(silent.getSound());
    }
}
