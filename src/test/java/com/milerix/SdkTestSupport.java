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
import com.github.mikephil.charting.data.BarData;
import com.milerix.manager.feedback.home.APAPIData;
import com.milerix.manager.feedback.home.APGraphBar;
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

    private static Object getStatic(Class<?> owner, String name) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    private static void setStatic(Class<?> owner, String name, Object value) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Clears the SDK's process-wide state, as a new process would have it. */
    public static void resetSdk() throws Exception {
        setStatic(MileRixManager.class, "instance", null);
        setStatic(MileRixManager.class, "mState", 0);
        ((java.util.List<?>) getStatic(APWSManager.class, "requests")).clear();
        ((java.util.Map<?, ?>) getStatic(APWSManager.class, "connections")).clear();
        setStatic(APWSManager.class, "acceptParallel", true);
        setStatic(com.milerix.manager.text.APTextManager.class, "texts", new java.util.HashMap<String, String>());
        APGraphBar.active = false;
        setStatic(APGraphBar.class, "data", new BarData());
        setStatic(APGraphBar.class, "listOfColor", new ArrayList<Integer>());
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

    /**
     * Runs the main looper until every call the backend received has been answered to its caller
     * and no web-service request is queued or running.
     */
    public static void idleUntilAnswered(Backend backend) {
        idleUntil(() -> APAPIData.getInstance().getApiCall() - apiCallsAtInit >= backend.calls.size() && transportIdle());
    }

    private static boolean transportIdle() {
        try {
            return ((java.util.List<?>) getStatic(APWSManager.class, "requests")).isEmpty()
                    && ((java.util.Map<?, ?>) getStatic(APWSManager.class, "connections")).isEmpty();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Ends a test: its web calls answered, so none lands in the next test, then the backend stopped. */
    public static void finish(Backend backend) {
        idleUntil(SdkTestSupport::transportIdle);
        backend.stop();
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
        long end = System.currentTimeMillis() + 30000;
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
