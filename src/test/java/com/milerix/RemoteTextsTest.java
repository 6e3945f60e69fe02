/*
 * Tests APTextManager's per-language texts served by the local Backend: load starts a download for
 * one language and idles until its callback reports the end, recording begin and finished in
 * arrival order. The checks cover lookups in two languages, null for an unknown key, and a failed
 * download that still finishes and leaves the earlier texts in place.
 */
package com.milerix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.milerix.manager.text.APTextManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class RemoteTextsTest {

    private Backend backend;

    @Before
    public void setUp() throws Exception {
        backend = new Backend().start();
        SdkTestSupport.initSdk(backend);
    }

    @After
    public void tearDown() {
        SdkTestSupport.finish(backend);
    }

    private List<String> load(String lang) {
        List<String> events = new ArrayList<>();
        APTextManager.setTextHashMap(lang, new APTextManager.APTextManagerCallback() {
            @Override
            public void downloadFinished() {
                // downloadFinished must arrive on the main looper.
                assertEquals(Looper.getMainLooper(), Looper.myLooper());
                events.add("finished");
            }

            @Override
            public void downloadBegin() {
                events.add("begin");
            }
        });
        SdkTestSupport.idleUntil(() -> events.contains("finished"));
        return events;
    }

    @Test
    public void textsOfEachLanguageLoadAndUnknownKeysGiveNull() {
        load("fr");
        assertEquals("Accueil", APTextManager.stringForKey("menu_1"));
        // This text carries the backend's own address, so it is compared with backend.url().
        assertEquals(backend.url() + "/tiles", APTextManager.stringForKey("osm_url"));
        load("en");
        assertEquals("Home", APTextManager.stringForKey("menu_1"));
        assertNull(APTextManager.stringForKey("no_such_key"));
    }

    @Test
    public void aFailedDownloadStillFinishesAndKeepsTheTexts() {
        load("en");
        List<String> events = load("de");
        // Even when the download fails, begin comes first and finished still follows.
        assertEquals(List.of("begin", "finished"), events);
        assertEquals("Home", APTextManager.stringForKey("menu_1"));
        assertTrue(backend.calls("GET", "/v4/sdk/texts/").get(1).query.get("lang").equals("de"));
    }
}
