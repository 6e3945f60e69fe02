/*
 * Tests, one per module, that a module switched on in the configuration the local Backend serves
 * starts with the session: crash capture, update offer, location in the device patch, one-time
 * messages, polls, rating question, verbose logging and the advertising id. Each test initialises
 * the SDK on a fresh Backend, switches a module on before startSession, and idles the looper until
 * the dialog or backend record the module produces appears.
 */
package com.milerix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.fasterxml.jackson.databind.JsonNode;
import com.milerix.manager.log.APLog;
import com.milerix.util.APDeviceUtils;
import com.milerix.util.APPrefUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import backend.Backend;

/** Each module the configuration switches on, started at session start. */
@RunWith(RobolectricTestRunner.class)
public class SdkModulesTest {

    private Backend backend;
    private Application application;

    @Before
    public void setUp() throws Exception {
        backend = new Backend().start();
        application = SdkTestSupport.initSdk(backend);
    }

    @After
    public void tearDown() {
        SdkTestSupport.finish(backend);
        // The log module sets a static level that outlives the test, so it is reset to INFO.
        APLog.setLevel(android.util.Log.INFO);
    }

    private AlertDialog awaitDialog() {
        // Dialogs appear only after the session's network answers, so this idles until one exists.
        SdkTestSupport.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Button handlers may post work, so the looper is idled before any check.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void crashIsSavedAsAStatsEventThenHandedOn() {
        List<Throwable> handedOn = new ArrayList<>();
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        // The test's own handler plays the one the SDK must chain to; finally restores the
        // original for later tests.
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> handedOn.add(error));
        try {
            SdkTestSupport.switchOn(backend, "crash");
            SdkTestSupport.startSession(backend);
            // Waits until the default handler is no longer the test's lambda, whose class name
            // contains the test class name, meaning the crash module has installed its own.
            SdkTestSupport.idleUntil(() -> !(Thread.getDefaultUncaughtExceptionHandler().getClass().getName().contains("SdkModulesTest")));
            RuntimeException crash = new IllegalStateException("meter broken");
            // Calling the handler directly plays a crash: the message must be stored in the
            // preferences stats events and the same throwable passed on to the previous handler.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
            assertSame(crash, handedOn.get(0));
            assertTrue(APPrefUtils.readString("PREFS_STATS_ARRAY_event", "").contains("meter broken"));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
    }

    @Test
    public void newerVersionOffersTheUpdateLink() {
        SdkTestSupport.switchOn(backend, "version");
        ActivityController<Activity> activity = SdkTestSupport.startSession(backend);
        AlertDialog dialog = awaitDialog();
        assertEquals("Une nouvelle version de Taxi Paris est disponible.", shadowOf(dialog).getMessage().toString());
        // The positive button opens the app's store page in a view intent started from the session
        // activity.
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        assertEquals("https://play.google.com/store/apps/details?id=com.milerix.taxiparis",
                shadowOf(activity.get()).getNextStartedActivity().getDataString());
    }

    @Test
    public void lastKnownLocationIsSentWithTheDevicePatch() {
        // Permission, enabled GPS provider and a fix are all set before the session, so the module
        // finds a last known location.
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(48.8566);
        fix.setLongitude(2.3522);
        fix.setTime(System.currentTimeMillis());
        LocationManager locationManager = (LocationManager) application.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locationManager).simulateLocation(fix);
        SdkTestSupport.switchOn(backend, "location");
        SdkTestSupport.startSession(backend);
        SdkTestSupport.idleUntil(() -> backend.devices.containsKey(APDeviceUtils.getDeviceUID())
                && backend.devices.get(APDeviceUtils.getDeviceUID()).has("location"));
        JsonNode location = backend.devices.get(APDeviceUtils.getDeviceUID()).get("location");
        assertEquals(48.8566, location.get("lat").asDouble(), 1e-6);
        assertEquals(2.3522, location.get("lng").asDouble(), 1e-6);
    }

    @Test
    public void pendingMessageIsShownOncePerId() {
        SdkTestSupport.switchOn(backend, "dialog");
        ActivityController<Activity> first = SdkTestSupport.startSession(backend);
        AlertDialog dialog = awaitDialog();
        assertEquals("Les taxis acceptent désormais le paiement sans contact.", shadowOf(dialog).getMessage().toString());
        // Dismissed with the negative button, then the first activity is stopped so the next
        // startSession opens a new one.
        click(dialog, AlertDialog.BUTTON_NEGATIVE);
        first.pause().stop();

        // After reset, a second session fetches the message again, two GET calls, but must show
        // nothing because its id was already shown.
        ShadowAlertDialog.reset();
        SdkTestSupport.startSession(backend);
        SdkTestSupport.idleUntil(() -> backend.calls("GET", "/v4/sdk/dialog/").size() == 2);
        SdkTestSupport.idleUntilAnswered(backend);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void chosenPollAnswerIsPostedBack() {
        SdkTestSupport.switchOn(backend, "poll");
        SdkTestSupport.startSession(backend);
        AlertDialog dialog = awaitDialog();
        assertEquals(3, shadowOf(dialog).getItems().length);
        // Item 1 of the three is "Bien"; the answer is stored under poll 3, keyed by device UID.
        shadowOf(dialog).clickOnItem(1);
        SdkTestSupport.idleUntil(() -> backend.pollAnswers.containsKey("3"));
        assertEquals("Bien", backend.pollAnswers.get("3").get(APDeviceUtils.getDeviceUID()));
    }

    @Test
    public void ratingQuestionOpensTheStoreAndIsNotAskedAgain() {
        SdkTestSupport.switchOn(backend, "note");
        ActivityController<Activity> first = SdkTestSupport.startSession(backend);
        click(awaitDialog(), AlertDialog.BUTTON_POSITIVE);
        // Accepting stores aVoter as true and opens the market link for the app's package; the
        // second session then shows no dialog.
        assertTrue(APPrefUtils.readBoolean("aVoter", false));
        assertEquals("market://details?id=" + application.getPackageName(),
                shadowOf(first.get()).getNextStartedActivity().getDataString());
        first.pause().stop();

        ShadowAlertDialog.reset();
        SdkTestSupport.startSession(backend);
        SdkTestSupport.idleUntilAnswered(backend);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void logModuleLogsFromVerbose() {
        backend.configuration().with("components").with("log").put("active", true);
        SdkTestSupport.startSession(backend);
        // Passes once the log module has set the level to VERBOSE.
        SdkTestSupport.idleUntil(() -> APLog.getLevel() == android.util.Log.VERBOSE);
    }

    @Test
    public void missingAdvertisingIdSendsNothing() throws Exception {
        // With gaid on but no advertising id available, no device PATCH may be sent.
        backend.configuration().with("components").with("device").put("gaid", true);
        SdkTestSupport.startSession(backend);
        SdkTestSupport.idleUntilAnswered(backend);
        // The id lookup fails at once without Play services; give its task time to end.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(25);
            SdkTestSupport.idleUntilAnswered(backend);
        }
        assertTrue(backend.calls("PATCH", "/v4/sdk/devices/").isEmpty());
    }
}
