/*
 * Robolectric tests of the SDK web-service transport, both APWSManager and VolleyAPWSManager,
 * against a local Backend. setUp adds /echo/ routes that send back the GET query or the PATCH form
 * fields as JSON, then starts a fresh SDK whose hosts point at that backend. Most requests go
 * through send, which attaches a Recorder and waits for doAfter, the last callback, so the
 * Recorder holds the whole ordered sequence. The cache tests first wait for the SDK's preference
 * entries keyed by the request's cache key, so the next request really finds the cached answer.
 */
package com.milerix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.milerix.manager.ws.APWSManager;
import com.milerix.manager.ws.OnAPWSCallListener;
import com.milerix.manager.ws.VolleyAPWSManager;
import com.milerix.manager.ws.wsrequest.APWSRequest;
import com.milerix.manager.ws.wsrequest.APWSStringRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class WebServiceTransportTest {

    private Backend backend;

    /** Records what the transport delivers. */
    static class Recorder extends OnAPWSCallListener<String> {
        /**
         * Callback names in arrival order; tests compare the whole list, so both an extra and a
         * missing callback fail.
         */
        final List<String> events = new ArrayList<>();
        String body;
        /**
         * Stays 0 when there is no HTTP status, as with an unreachable backend.
         */
        int errorCode;

        @Override
        public void onResponse(APWSRequest request, String response) {
            events.add("response");
            body = response;
        }

        @Override
        public void onError(APWSRequest request, int httpCode, String content) {
            events.add("error");
            errorCode = httpCode;
            body = content;
        }

        @Override
        public void doAfter(APWSRequest request) {
            events.add("after");
        }
    }

    @Before
    public void setUp() throws Exception {
        backend = new Backend().start();
        // The body is the JSON of the query map, so a GET with q set answers {"q":"..."}; the
        // PATCH route does the same with the form fields.
        backend.route("GET", "/echo/", call -> Backend.Answer.ok(Backend.JSON.valueToTree(call.query)));
        backend.route("PATCH", "/echo/", call -> Backend.Answer.ok(Backend.JSON.valueToTree(call.fields)));
        SdkTestSupport.initSdk(backend);
    }

    @After
    public void tearDown() {
        SdkTestSupport.finish(backend);
    }

    private Recorder send(APWSStringRequest request) {
        Recorder recorder = new Recorder();
        request.setOnAPWSCallListener(recorder);
        APWSManager.doRequest(request);
        // Waits for "after" because the APWSManager path calls onResponse or onError before
        // doAfter.
        SdkTestSupport.idleUntil(() -> recorder.events.contains("after"));
        return recorder;
    }

    /** The answer is cached by a background thread after the callbacks: waits for it (a kept timestamp is written last). */
    private static void awaitCached(APWSStringRequest request) {
        // The MD5 content entry is enough without the local cache; with it, the timestamp, written
        // last, must also be present, and readLong's -1 default means it is absent.
        SdkTestSupport.idleUntil(() -> com.milerix.util.APPrefUtils.readString(
                "PREFS_WS_LOCAL_CACHE_CONTENT_MD5_" + request.getCacheKey(), null) != null && (!request.isUseLocalCache()
                || com.milerix.util.APPrefUtils.readLong("PREFS_WS_LOCAL_CACHE_TIMESTAMP_" + request.getCacheKey(), -1) != -1));
    }

    @Test
    public void getAndPatchReachTheBackendWithTheirFields() {
        APWSStringRequest get = new APWSStringRequest(APWSManager.HttpMethod.GET, "/echo/");
        get.addGetParam("q", "rue de Rivoli & co");
        // The space and the ampersand come back intact, so the parameter is encoded on the way
        // out.
        assertEquals("{\"q\":\"rue de Rivoli & co\"}", send(get).body);

        APWSStringRequest patch = new APWSStringRequest(APWSManager.HttpMethod.PATCH, "/echo/");
        patch.addPostParam("status", "taxi_arrived");
        patch.addPostParam("rating", "5");
        Recorder recorder = send(patch);
        assertEquals(List.of("response", "after"), recorder.events);
        assertEquals("{\"status\":\"taxi_arrived\",\"rating\":\"5\"}", recorder.body);
        // The HTTP method and the app key set by SdkTestSupport.localConfiguration travel as
        // x-ap-method and x-ap-key headers.
        assertEquals("PATCH", backend.calls("PATCH", "/echo/").get(0).headers.get("x-ap-method"));
        assertEquals("test-key", backend.calls("PATCH", "/echo/").get(0).headers.get("x-ap-key"));
    }

    @Test
    public void errorStatusReachesOnErrorAndIsNeverServedFromCache() {
        // Two rounds: if the 404 had been cached, the second round would not call the backend, and
        // the count of 2 below would fail.
        for (int i = 0; i < 2; i++) {
            APWSStringRequest request = new APWSStringRequest(APWSManager.HttpMethod.GET, "/missing/");
            request.setUseLocalCache(true);
            Recorder recorder = send(request);
            assertEquals(List.of("error", "after"), recorder.events);
            assertEquals(404, recorder.errorCode);
            assertTrue(recorder.body.contains("Unknown endpoint"));
        }
        assertEquals(2, backend.calls("GET", "/missing/").size());
    }

    @Test
    public void localCacheAnswersWithoutCallingUntilItExpires() {
        APWSStringRequest first = new APWSStringRequest(APWSManager.HttpMethod.GET, "/echo/");
        first.addGetParam("n", "1");
        first.setUseLocalCache(true);
        String body = send(first).body;
        // Without this wait the second request could run before the background caching finishes
        // and call the backend again.
        awaitCached(first);

        APWSStringRequest second = new APWSStringRequest(APWSManager.HttpMethod.GET, "/echo/");
        second.addGetParam("n", "1");
        second.setUseLocalCache(true);
        assertEquals(body, send(second).body);
        // Still one call, so the second request was served from the cache.
        assertEquals(1, backend.calls("GET", "/echo/").size());

        APWSStringRequest expired = new APWSStringRequest(APWSManager.HttpMethod.GET, "/echo/");
        expired.addGetParam("n", "1");
        expired.setUseLocalCache(true);
        // A max age of -1 makes the cached entry already expired, so a new call goes out, giving
        // two backend calls.
        expired.setCacheMaxAge(-1);
        assertEquals(body, send(expired).body);
        assertEquals(2, backend.calls("GET", "/echo/").size());
    }

    @Test
    public void anExpiredCacheWhoseRefreshFailsIsNotServedAgain() {
        java.util.concurrent.atomic.AtomicInteger count = new java.util.concurrent.atomic.AtomicInteger();
        // Call 1 answers 1, call 2 fails with 500, and call 3 answers 3.
        backend.route("GET", "/count/", call -> count.incrementAndGet() == 2
                ? Backend.Answer.error(500, "Unavailable") : Backend.Answer.ok(Backend.JSON.valueToTree(count.get())));
        APWSStringRequest first = new APWSStringRequest(APWSManager.HttpMethod.GET, "/count/");
        first.setUseLocalCache(true);
        assertEquals("1", send(first).body);
        awaitCached(first);

        APWSStringRequest expired = new APWSStringRequest(APWSManager.HttpMethod.GET, "/count/");
        expired.setUseLocalCache(true);
        expired.setCacheMaxAge(-1);
        assertEquals(500, send(expired).errorCode);

        APWSStringRequest next = new APWSStringRequest(APWSManager.HttpMethod.GET, "/count/");
        next.setUseLocalCache(true);
        // Getting 3 rather than the cached 1 shows that the failed refresh left no stale entry to
        // serve.
        assertEquals("3", send(next).body);
    }

    @Test
    public void unchangedMarkerGivesTheCachedContent() {
        APWSStringRequest first = new APWSStringRequest(APWSManager.HttpMethod.GET, "/echo/");
        first.addGetParam("page", "2");
        first.setUseLocalIfNoChange(true);
        String body = send(first).body;
        awaitCached(first);
        // The first request has nothing cached yet, so it sends no x-ap-currentcache header; the
        // second one sends a non-empty marker.
        assertNull(backend.calls("GET", "/echo/").get(0).headers.get("x-ap-currentcache"));

        APWSStringRequest second = new APWSStringRequest(APWSManager.HttpMethod.GET, "/echo/");
        second.addGetParam("page", "2");
        second.setUseLocalIfNoChange(true);
        assertEquals(body, send(second).body);
        assertFalse(backend.calls("GET", "/echo/").get(1).headers.get("x-ap-currentcache").isEmpty());
    }

    @Test
    public void cancellingARunningRequestLetsTheQueueGoOn() throws Exception {
        // Holds the slow route's answer until released, for at most 10 seconds.
        CountDownLatch release = new CountDownLatch(1);
        backend.route("GET", "/slow/", call -> {
            release.await(10, TimeUnit.SECONDS);
            return Backend.Answer.ok(Backend.array());
        });
        APWSStringRequest slow = new APWSStringRequest(APWSManager.HttpMethod.GET, "/slow/");
        Recorder slowRecorder = new Recorder();
        slow.setOnAPWSCallListener(slowRecorder);
        APWSManager.doRequest(slow);
        // Waits until the slow request has reached the backend, so it is running, not queued, when
        // it is cancelled.
        SdkTestSupport.idleUntil(() -> !backend.calls("GET", "/slow/").isEmpty());

        APWSStringRequest next = new APWSStringRequest(APWSManager.HttpMethod.GET, "/echo/");
        Recorder nextRecorder = new Recorder();
        next.setOnAPWSCallListener(nextRecorder);
        APWSManager.doRequest(next);
        APWSManager.cancelRequest(slow);
        // Release comes after the cancel, so the slow answer arrives too late: the slow listener
        // gets doAfter but no onResponse, and the queued echo still completes.
        release.countDown();
        SdkTestSupport.idleUntil(() -> nextRecorder.events.contains("after"));
        // The echo carries no parameters, so its empty query comes back as {}.
        assertEquals("{}", nextRecorder.body);
        assertTrue(slowRecorder.events.contains("after"));
        assertFalse(slowRecorder.events.contains("response"));
    }

    @Test
    public void volleyTransportReachesTheBackendAndReportsAFailureWithoutResponse() {
        APWSStringRequest get = new APWSStringRequest(APWSManager.HttpMethod.GET, "/echo/");
        get.addGetParam("q", "gare du Nord");
        Recorder recorder = new Recorder();
        get.setOnAPWSCallListener(recorder);
        VolleyAPWSManager.doRequest(get);
        SdkTestSupport.idleUntil(() -> !recorder.events.isEmpty());
        // The Volley path reports only onResponse here, with no doAfter, so this test waits for
        // any event instead of using send.
        assertEquals(List.of("response"), recorder.events);
        assertEquals("{\"q\":\"gare du Nord\"}", recorder.body);

        // With the backend stopped the connection fails, so onError arrives with code 0, since
        // there is no HTTP status.
        backend.stop();
        Recorder failed = new Recorder();
        APWSStringRequest unreachable = new APWSStringRequest(APWSManager.HttpMethod.GET, "/echo/");
        unreachable.setOnAPWSCallListener(failed);
        VolleyAPWSManager.doRequest(unreachable);
        SdkTestSupport.idleUntil(() -> !failed.events.isEmpty());
        assertEquals(List.of("error"), failed.events);
        assertEquals(0, failed.errorCode);
    }

    @Test
    public void volleyTransportReportsAnErrorStatusWithoutAnAppKey() {
        // Without an app key, the 404 status from the backend still reaches onError.
        com.milerix.MileRixManager.getInstance().getLocalConfiguration().setAppKey(null);
        Recorder recorder = new Recorder();
        APWSStringRequest missing = new APWSStringRequest(APWSManager.HttpMethod.GET, "/missing/");
        missing.setOnAPWSCallListener(recorder);
        VolleyAPWSManager.doRequest(missing);
        SdkTestSupport.idleUntil(() -> !recorder.events.isEmpty());
        assertEquals(404, recorder.errorCode);
    }
}
