/*
 * Robolectric tests of the SDK session lifecycle, run against a local Backend. Each test starts a
 * fresh SDK through SdkTestSupport.initSdk and drives a plain Activity through its lifecycle with
 * an ActivityController. The backend answers on its own threads, so the tests wait with
 * SdkTestSupport.idleUntil for what it records. setUp changes the served configuration before any
 * fetch, so the value 1234 can be traced from the backend into the SDK. tearDown drains the
 * transport before stopping the backend, so no call spills into the next test.
 */
package com.milerix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;

import com.fasterxml.jackson.databind.JsonNode;
import com.milerix.manager.conf.bean.APOnlineConfiguration;
import com.milerix.manager.feedback.home.APAPIData;
import com.milerix.manager.stats.APStatsManager;
import com.milerix.util.APDeviceUtils;
import com.milerix.util.APPrefUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class SdkSessionTest {

    /**
     * Local HTTP replacement that both SDK hosts point at; a new one is started for each test and
     * stopped in tearDown.
     */
    private Backend backend;

    @Before
    public void setUp() throws Exception {
        backend = new Backend().start();
        // Written before initSdk, so the first configuration fetch already serves timeoutPatch
        // 1234, which the first test then finds in both configuration copies.
        backend.configuration().with("components").with("device").put("timeoutPatch", 1234);
    }

    @After
    public void tearDown() {
        SdkTestSupport.finish(backend);
    }

    @Test
    public void sessionStartFetchesTheConfigurationCountsTheLaunchAndRegistersTheDevice() throws Exception {
        SdkTestSupport.initSdk(backend);
        // setup() runs create, start and resume, and that is what starts the SDK session here.
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();

        // Device registration is the last effect awaited, keyed by the device UID, because web
        // answers arrive on other threads and a plain looper idle would not wait for them.
        SdkTestSupport.idleUntil(() -> backend.devices.containsKey(APDeviceUtils.getDeviceUID()));
        assertSame(activity.get(), MileRixManager.getInstance().getCurrentActivity());
        // One started session on a fresh SDK gives the launch counter a value of 1.
        assertEquals(1, APPrefUtils.readInteger("cpt_lancement", 0));
        assertEquals(1234, APOnlineConfiguration.load().getComponents().getDevice().getTimeoutPatch());
        // The saved configuration (load) and the in-memory one must both carry the fetched value.
        assertEquals(1234, MileRixManager.getInstance().getOnlineConfiguration().getComponents().getDevice().getTimeoutPatch());
        JsonNode device = backend.devices.get(APDeviceUtils.getDeviceUID());
        assertEquals("android", device.get("os").asText());
        assertEquals("taxiparis-prod", device.get("appname").asText());
        assertTrue(device.get("components").has("push"));
    }

    @Test
    public void sessionStartWaitsForTheNotificationPermissionAnswer() throws Exception {
        Application application = SdkTestSupport.initSdk(backend);
        // Denying before setup makes the resumed activity request the permission, which the next
        // assertion reads back.
        shadowOf(application).denyPermissions(android.Manifest.permission.POST_NOTIFICATIONS);
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        assertEquals(android.Manifest.permission.POST_NOTIFICATIONS,
                shadowOf(activity.get()).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The counter is still 0 after idling, so the session does not start while the permission
        // answer is pending.
        assertEquals(0, APPrefUtils.readInteger("cpt_lancement", 0));

        // The permission dialog pauses the activity; the answer resumes it and the session starts.
        shadowOf(application).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS);
        activity.pause().resume();
        // The configuration fetch is the sign that the session finally started after the resume.
        SdkTestSupport.idleUntil(() -> !backend.calls("GET", "/v4/sdk/configuration/").isEmpty());
        assertEquals(1, APPrefUtils.readInteger("cpt_lancement", 0));
    }

    @Test
    public void sessionEndSendsTheStatsAndAFailedSendKeepsThemForTheNextSession() throws Exception {
        SdkTestSupport.initSdk(backend);
        // Keeps the default stats route so it can be put back for the second session.
        Backend.Route stats = backend.route("POST", "/v4/sdk/stat/");
        backend.route("POST", "/v4/sdk/stat/", call -> Backend.Answer.error(503, "Unavailable"));
        // APAPIData is a singleton that resetSdk does not clear, so the wait below compares
        // against this baseline rather than against zero.
        int failedCalls = APAPIData.getInstance().getFailApiCall();
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        APStatsManager.registerEventInMileRix("hail_sent");
        // Stopping the activity ends the session and sends the stats, which the 503 route rejects.
        activity.pause().stop();
        SdkTestSupport.idleUntil(() -> APAPIData.getInstance().getFailApiCall() > failedCalls);

        // Next session: the server takes them, with the event of each session and both opens.
        backend.route("POST", "/v4/sdk/stat/", stats);
        ActivityController<Activity> next = Robolectric.buildActivity(Activity.class).setup();
        APStatsManager.registerEventInMileRix("rating_sent");
        next.pause().stop();
        SdkTestSupport.idleUntil(() -> !backend.stats.isEmpty());
        JsonNode data = backend.stats.get(0).get("data");
        // One payload holding both events shows that the batch from the failed send was kept and
        // merged with the next session's event.
        assertTrue(data.toString(), data.toString().contains("hail_sent") && data.toString().contains("rating_sent"));
        assertEquals(2, data.get(0).get("open").size());
        // The stored event array goes back to "[]" only once the server has accepted the stats.
        SdkTestSupport.idleUntil(() -> APPrefUtils.readString("PREFS_STATS_ARRAY_event", "").equals("[]"));
    }

    @Test
    public void reinitIfNeededRestoresTheSavedLocalConfigurationInANewProcess() throws Exception {
        Application application = SdkTestSupport.initSdk(backend);
        SdkTestSupport.resetSdk();
        // resetSdk cleared the singletons, so the backend URL returning as the SDK host proves the
        // local configuration was restored from storage.
        MileRixManager.getInstance().reinitIfNeeded(application);
        assertEquals(backend.url(), MileRixManager.getInstance().getLocalConfiguration().getSpecificHostForSDKRequests());
        assertNotNull(MileRixManager.getInstance().getOnlineConfiguration());
    }

    @Test
    public void legacyBaseUrlEncodesEveryValueInBase64() throws Exception {
        SdkTestSupport.initSdk(backend);
        java.util.LinkedHashMap<String, String> params = new java.util.LinkedHashMap<>();
        params.put("id", "42");
        // Each query value is Base64 with NO_WRAP, as the deviceuid term shows, and the extra id
        // parameter is appended after the fixed ones, before noencode=1.
        String url = MileRixManager.getBaseUrl("hails", params, "json");
        assertEquals("https://taxiparis-prod.apnl.ws/?version=MTA=&key=dGVzdC1rZXk=&deviceuid="
                + android.util.Base64.encodeToString(APDeviceUtils.getDeviceUID().getBytes(), android.util.Base64.NO_WRAP)
                + "&action=aGFpbHM=&format=anNvbg==&id=NDI=&noencode=1", url);
    }
}
