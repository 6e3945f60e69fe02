package com.milerix;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import com.milerix.manager.conf.APLocalConfiguration;
import com.milerix.manager.feedback.home.APAPIData;
import com.milerix.manager.stats.APStatsManager;
import com.milerix.manager.ws.APWSManager;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import backend.Backend;

/**
 * Test helpers: a fresh SDK (the process-wide singletons cleared, as in a new process), a local
 * configuration pointing both hosts at the backend replacement, and waiting for web callbacks.
 */
public final class SdkTestSupport {

    private SdkTestSupport() {
    }

    public static void resetSdk() throws Exception {
        Field instance = MileRixManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        Field state = MileRixManager.class.getDeclaredField("mState");
        state.setAccessible(true);
        state.set(null, 0);
        for (String name : new String[]{"requests", "connections"}) {
            Field queue = APWSManager.class.getDeclaredField(name);
            queue.setAccessible(true);
            Object collection = queue.get(null);
            collection.getClass().getMethod("clear").invoke(collection);
        }
        Field parallel = APWSManager.class.getDeclaredField("acceptParallel");
        parallel.setAccessible(true);
        parallel.set(null, true);
        APStatsManager.openArray = new ArrayList<>();
        APStatsManager.eventArray = new ArrayList<>();
        APStatsManager.parcoursArray = new ArrayList<>();
    }

    public static APLocalConfiguration localConfiguration(Backend backend) {
        APLocalConfiguration configuration = new APLocalConfiguration();
        configuration.setAppName("taxiparis-prod");
        configuration.setAppKey("test-key");
        configuration.setAppVersion("1.0");
        configuration.setSpecificHostForRequests(backend.url());
        configuration.setSpecificHostForSDKRequests(backend.url());
        return configuration;
    }

    private static int apiCallsAtInit;

    /** Runs the main looper until every call the backend received has been answered to its caller. */
    public static void idleUntilAnswered(Backend backend) {
        idleUntil(() -> APAPIData.getInstance().getApiCall() - apiCallsAtInit >= backend.calls.size());
    }

    /** A fresh SDK started on the test application against the backend; notifications allowed. */
    public static Application initSdk(Backend backend) throws Exception {
        resetSdk();
        Application application = RuntimeEnvironment.getApplication();
        shadowOf(application).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS);
        apiCallsAtInit = APAPIData.getInstance().getApiCall();
        MileRixManager.getInstance().initApplication(application, localConfiguration(backend));
        return application;
    }

    /** The SDK's module switch in the configuration the backend serves. */
    public static void switchOn(Backend backend, String module) {
        backend.configuration().with("components").with(module).put("active", true).put("delay", 0);
    }

    /** Starts a session on a plain activity and waits for the configuration to be fetched. */
    public static ActivityController<Activity> startSession(Backend backend) {
        int fetched = backend.calls("GET", "/v4/sdk/configuration/").size();
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        idleUntil(() -> backend.calls("GET", "/v4/sdk/configuration/").size() > fetched);
        return activity;
    }

    /**
     * Runs the main looper, its clock going on 50 ms a turn, until the condition holds (web calls
     * answer on their own threads).
     */
    public static void idleUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
