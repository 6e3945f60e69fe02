package com.milerix.taxiparis;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.milerix.MileRixManager;
import com.milerix.SdkTestSupport;
import com.milerix.manager.conf.APLocalConfiguration;
import com.milerix.taxiparis.maps.location.LocationTracker;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import backend.Backend;

/**
 * App test helpers: the backend replacement with the SDK started on this test's application as
 * ApplicationProject starts it (its local configuration pointed at the backend), and activities
 * started the way the system would start them.
 */
public final class AppTestSupport {

    private AppTestSupport() {
    }

    public static Backend startApp() throws Exception {
        Backend backend = new Backend().start();
        APLocalConfiguration configuration = MileRixManager.getInstance().getLocalConfiguration();
        SdkTestSupport.resetSdk();
        configuration.setSpecificHostForRequests(backend.url());
        configuration.setSpecificHostForSDKRequests(backend.url());
        MileRixManager.getInstance().initApplication(ApplicationProject.getInstance(), configuration);
        // The user allowed notifications, asked by the SDK at the first start.
        shadowOf(ApplicationProject.getInstance()).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS);
        LocationTracker.setLocation(null);
        return backend;
    }

    /**
     * A returning user: logged in (the customer registered on the backend through the app's own
     * login request, its token stored as the login screen stores it), tutorial seen, location
     * allowed; then the main screen, given a location fix.
     */
    public static org.robolectric.android.controller.ActivityController<com.milerix.taxiparis.activities.MainActivity> returningUser(
            Backend backend, double lat, double lng) {
        com.milerix.taxiparis.utils.PrefsManager prefs = ApplicationProject.getInstance().getPrefManager();
        prefs.writeBoolean("PREFS_KEY_USER_CONNECTED", true);
        prefs.writeBoolean("PREFS_KEY_TUTO", true);
        shadowOf(ApplicationProject.getInstance()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        org.robolectric.android.controller.ActivityController<com.milerix.taxiparis.activities.MainActivity> controller =
                Robolectric.buildActivity(com.milerix.taxiparis.activities.MainActivity.class).setup().visible();
        com.milerix.taxiparis.activities.MainActivity main = controller.get();
        String[] token = new String[1];
        ApplicationProject.getInstance().getRequests().connexion(main, "+33612345678", response -> {
            try {
                token[0] = new org.json.JSONObject((String) response[0]).getString("token");
            } catch (org.json.JSONException e) {
                throw new AssertionError(e);
            }
        });
        SdkTestSupport.idleUntil(() -> token[0] != null);
        prefs.writeString("PREFS_KEY_USER_TOKEN", token[0]);
        fix(backend, main, lat, lng);
        startedIntents();
        return controller;
    }

    /** A location fix handed to the main screen, as Play services would, and its web calls answered. */
    public static void fix(Backend backend, com.milerix.taxiparis.activities.MainActivity main, double lat, double lng) {
        android.location.Location fix = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        main.onLocationChanged(fix);
        SdkTestSupport.idleUntilAnswered(backend);
    }

    /** The device loses its network, as the connectivity service would report it. */
    public static void offline() {
        shadowOf((android.net.ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(android.content.Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    /** The intents of the activities started since the last call, oldest first. */
    public static List<Intent> startedIntents() {
        List<Intent> started = new ArrayList<>();
        for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            started.add(0, next);
        }
        return started;
    }

    /** Builds the activity of the class most recently started, as the system would, and returns it. */
    public static <T extends Activity> T follow(Class<T> type) {
        Intent found = null;
        for (Intent intent : startedIntents()) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(type.getName())) {
                found = intent;
            }
        }
        if (found == null) {
            throw new AssertionError("no " + type.getSimpleName() + " started");
        }
        return Robolectric.buildActivity(type, found).setup().get();
    }

    /** The message of the latest dialog shown. */
    public static String dialogMessage() {
        View message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        if (message == null) {
            throw new AssertionError("no message in " + ShadowDialog.getLatestDialog());
        }
        return ((TextView) message).getText().toString();
    }
}
