package com.milerix;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.milerix.manager.conf.APLocalConfiguration;
import com.milerix.manager.stats.APStatsManager;
import com.milerix.manager.ws.APWSManager;

import java.lang.reflect.Field;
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

    /** A fresh SDK started on the test application against the backend. */
    public static Application initSdk(Backend backend) throws Exception {
        resetSdk();
        Application application = RuntimeEnvironment.getApplication();
        MileRixManager.getInstance().initApplication(application, localConfiguration(backend));
        return application;
    }

    /** Runs the main looper until the condition holds (web calls answer on their own threads). */
    public static void idleUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
