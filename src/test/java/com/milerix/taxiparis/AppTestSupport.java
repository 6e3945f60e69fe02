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
        return ((TextView) message).getText().toString();
    }
}
