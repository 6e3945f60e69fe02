/*
 * Robolectric tests of the feedback screens against a local Backend: the popup with app details
 * and the device's pseudo, the comment form, the network-quality screen with API-call counters,
 * and the bandwidth chart. Each test starts a fresh Backend, initialises the SDK on it and opens a
 * session before building activities. The main looper is driven by hand, so timed refreshes and
 * bandwidth tests run only when a test idles it for long enough.
 */
package com.milerix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.milerix.manager.feedback.feedback.APFeedBackActivity;
import com.milerix.manager.feedback.home.APAPIData;
import com.milerix.manager.feedback.home.APGraphBar;
import com.milerix.manager.feedback.home.APPopUpWindowActivity;
import com.milerix.manager.feedback.network.APNetworkQualityActivity;
import com.milerix.manager.ws.APWSManager;
import com.milerix.manager.ws.OnAPWSCallListener;
import com.milerix.manager.ws.wsrequest.APWSRequest;
import com.milerix.manager.ws.wsrequest.APWSStringRequest;
import com.milerix.util.APDeviceUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.LockSupport;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class FeedbackScreensTest {

    private Backend backend;

    @Before
    public void setUp() throws Exception {
        backend = new Backend().start();
        SdkTestSupport.initSdk(backend);
        // The feedback settings come with the configuration the SDK host serves.
        SdkTestSupport.startSession(backend);
        SdkTestSupport.idleUntilAnswered(backend);
    }

    @After
    public void tearDown() {
        // Runs after every test; SDK singletons such as the APAPIData counters still carry values
        // between tests, which is why the counter test works with differences.
        SdkTestSupport.finish(backend);
    }

    /**
     * Reads a TextView's current text by id; the cast throws if the id names another kind of view.
     */
    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void popupShowsTheAppAndThePseudoKeptForTheDevice() {
        ActivityController<APPopUpWindowActivity> popup = Robolectric.buildActivity(APPopUpWindowActivity.class).setup();
        // The pseudo is filled in asynchronously, so the test idles until it shows before checking
        // any label.
        SdkTestSupport.idleUntil(() -> !text(popup.get(), R.id.pseudoText).isEmpty());
        assertEquals("TAXIPARIS", text(popup.get(), R.id.appNameText));
        assertEquals("PROD", text(popup.get(), R.id.envType));
        assertEquals("4.5.7", text(popup.get(), R.id.appVersionText));
        assertEquals("NETWORK QUALITY - LAST 5 MINUTES", text(popup.get(), R.id.networkQuality));
        // The popup shows the pseudo the backend stored for this device's UID, upper-cased.
        assertEquals(backend.pseudos.get(APDeviceUtils.getDeviceUID()).toUpperCase(), text(popup.get(), R.id.pseudoText));
        popup.pause().stop().destroy();

        // A second popup must show the pseudo at once, without idling, and the single GET /pseudo
        // call shows it came from a value kept after the first fetch.
        ActivityController<APPopUpWindowActivity> again = Robolectric.buildActivity(APPopUpWindowActivity.class).setup();
        assertEquals(backend.pseudos.get(APDeviceUtils.getDeviceUID()).toUpperCase(), text(again.get(), R.id.pseudoText));
        assertEquals(1, backend.calls("GET", "/pseudo").size());
    }

    @Test
    public void feedbackFormPostsTheCommentAndRefusesAnEmptyOne() {
        ActivityController<APPopUpWindowActivity> popup = Robolectric.buildActivity(APPopUpWindowActivity.class).setup();
        // Opening the form also finishes the popup, checked just below.
        popup.get().findViewById(R.id.feebackButton).performClick();
        Intent opened = shadowOf(popup.get()).getNextStartedActivity();
        assertEquals(APFeedBackActivity.class.getName(), opened.getComponent().getClassName());
        assertTrue(popup.get().isFinishing());

        ActivityController<APFeedBackActivity> form = Robolectric.buildActivity(APFeedBackActivity.class, opened).setup();
        // With an empty comment no POST may reach the feedback action; the idle gives any such
        // request time to arrive before the check.
        form.get().findViewById(R.id.feedbackSend).performClick();
        SdkTestSupport.idleUntilAnswered(backend);
        assertTrue(backend.calls("POST", APFeedBackActivity.FEEDBACK_ACTION).isEmpty());

        ((EditText) form.get().findViewById(R.id.feedbackComment)).setText("Chauffeur très aimable");
        // With text, the form posts it, finishes itself and starts the popup again; the comment
        // arrives intact, accented letter included, as the first stored feedback.
        form.get().findViewById(R.id.feedbackSend).performClick();
        SdkTestSupport.idleUntil(() -> form.get().isFinishing());
        assertEquals("Chauffeur très aimable", backend.feedbacks.get(0).get("comment").asText());
        assertEquals(APPopUpWindowActivity.class.getName(),
                shadowOf(form.get()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void networkQualityScreenShowsTheCountersAndGoesBack() {
        // Counters are read first because setUp's session calls have already moved them.
        int calls = APAPIData.getInstance().getApiCall();
        int failed = APAPIData.getInstance().getFailApiCall();
        List<String> done = new ArrayList<>();
        // One call to an existing action and one to an unknown path: both count as calls and only
        // the second as failed, so the differences must be 2 and 1.
        for (String action : new String[]{"/pseudo", "/nowhere/"}) {
            APWSStringRequest request = new APWSStringRequest(APWSManager.HttpMethod.GET, action);
            request.setOnAPWSCallListener(new OnAPWSCallListener<String>() {
                @Override
                public void onResponse(APWSRequest request, String response) {
                }

                @Override
                public void doAfter(APWSRequest request) {
                    // The loop waits on doAfter, which must run for the failing call too, so each
                    // request ends before the next starts.
                    done.add(action);
                }
            });
            APWSManager.doRequest(request);
            SdkTestSupport.idleUntil(() -> done.contains(action));
        }
        assertEquals(calls + 2, APAPIData.getInstance().getApiCall());
        assertEquals(failed + 1, APAPIData.getInstance().getFailApiCall());

        // The screen fills its counters at setup, so it is built after both requests; success
        // count and longest time are compared with whatever the singleton holds.
        ActivityController<APNetworkQualityActivity> screen = Robolectric.buildActivity(APNetworkQualityActivity.class).setup();
        assertEquals(String.valueOf(calls + 2), text(screen.get(), R.id.appelApiText));
        assertEquals(String.valueOf(failed + 1), text(screen.get(), R.id.appelApiEchecText));
        assertEquals(String.valueOf(APAPIData.getInstance().getSuccesApiCall()), text(screen.get(), R.id.appelApiReussiText));
        assertEquals(String.valueOf(APAPIData.getInstance().getLongestTimeApiResponse()), text(screen.get(), R.id.timeMaxApi));

        // Back starts the popup again, not only finishing this screen.
        screen.get().findViewById(R.id.buttonBack).performClick();
        assertEquals(APPopUpWindowActivity.class.getName(),
                shadowOf(screen.get()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void speedFiguresRefreshOnlyWhileTheirScreenIsInFront() {
        // Both screens are set up and then paused, so their periodic speed refresh must leave the
        // labels as they are.
        ActivityController<APPopUpWindowActivity> popup = Robolectric.buildActivity(APPopUpWindowActivity.class).setup().pause();
        ActivityController<APNetworkQualityActivity> screen = Robolectric.buildActivity(APNetworkQualityActivity.class).setup().pause();
        String kbps = text(popup.get(), R.id.kbpsText);
        String debit = text(screen.get(), R.id.debitMoyenText);
        // Adds a measure 1000 above the current average, then lets ten seconds of looper time pass
        // with both screens still paused.
        APAPIData.getInstance().addToDebit(APAPIData.getInstance().getAverageDownloadSpeed() + 1000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(kbps, text(popup.get(), R.id.kbpsText));
        assertEquals(debit, text(screen.get(), R.id.debitMoyenText));

        // Resuming must refresh both labels on the next idle, without waiting a full timer period.
        popup.resume();
        screen.resume();
        shadowOf(Looper.getMainLooper()).idle();
        long speed = APAPIData.getInstance().getAverageDownloadSpeed();
        assertEquals(speed + " kbps", text(popup.get(), R.id.kbpsText));
        assertEquals("DEBIT MOYEN : " + speed + " KBPS.", text(screen.get(), R.id.debitMoyenText));
    }

    @Test
    public void bandwidthTestsAddColouredBarsWhileThePopupIsInFront() {
        ActivityController<APPopUpWindowActivity> popup = Robolectric.buildActivity(APPopUpWindowActivity.class).setup();
        BarChart chart = (BarChart) popup.get().findViewById(R.id.chart);
        // Every 5 s a test adds a bar with the last measure; downloads from this machine are fast.
        BarEntry last = null;
        // At most 40 ticks of 5 s, stopping once the last bar reaches 2000; each tick must have
        // added a new entry, checked by identity against the previous last one.
        for (int tick = 0; tick < 40 && (last == null || last.getVal() < 2000); tick++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            BarDataSet set = (BarDataSet) chart.getBarData().getDataSetByIndex(0);
            assertTrue(last != set.getYVals().get(set.getEntryCount() - 1));
            last = set.getYVals().get(set.getEntryCount() - 1);
            // Lets 50 ms of wall-clock time pass, which idling the looper does not advance, before
            // the next tick.
            LockSupport.parkNanos(50_000_000L);
        }
        BarDataSet set = (BarDataSet) chart.getBarData().getDataSetByIndex(0);
        assertTrue(last.getVal() >= 2000);
        // A bar at 2000 or more has the same colour the last test expects for bars under
        // thresholds that rate every test good.
        assertEquals(0xFF5EC938, set.getColor(set.getEntryCount() - 1));

        // Once paused, 15 s of looper time, three test periods, must add no bar: the last entry is
        // still the same object.
        popup.pause();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertTrue(last == set.getYVals().get(set.getEntryCount() - 1));
    }

    @Test
    public void chartKeepsTheLastTwentyBarsEachInItsColourAcrossPopups() {
        com.milerix.manager.conf.bean.APComponentFeedbackNetwork network =
                MileRixManager.getInstance().getOnlineConfiguration().getComponents().getFeedback().getNetwork();
        // The thresholds sit on the shared online configuration object, so popups built later see
        // each change; the first popup adds one bar under a levelBad no measure can reach.
        network.setLevelBad(Integer.MAX_VALUE);
        ActivityController<APPopUpWindowActivity> first = Robolectric.buildActivity(APPopUpWindowActivity.class).setup();
        first.pause();
        // The popup is paused so only these direct addEntry calls add bars.
        first.get().graphBar.addEntry((BarChart) first.get().findViewById(R.id.chart));
        first.stop().destroy();

        // A later popup, with thresholds under which every test is good, adds the next bars.
        network.setLevelBad(-2);
        network.setLevelBest(-1);
        // The chart keeps bars across popups: the first popup's bar plus 21 more make 22, of which
        // only the last 20 remain, so the bar added under the first thresholds is gone.
        ActivityController<APPopUpWindowActivity> popup = Robolectric.buildActivity(APPopUpWindowActivity.class).setup();
        popup.pause();
        BarChart chart = (BarChart) popup.get().findViewById(R.id.chart);
        for (int i = 0; i < 21; i++) {
            popup.get().graphBar.addEntry(chart);
        }
        BarDataSet set = (BarDataSet) chart.getBarData().getDataSetByIndex(0);
        assertEquals(20, set.getEntryCount());
        for (int i = 0; i < 20; i++) {
            // X indexes run from 0 again after the oldest bars are dropped, and every remaining
            // bar keeps the colour given when it was added.
            assertEquals(i, set.getYVals().get(i).getXIndex());
            assertEquals(0xFF5EC938, set.getColor(i));
        }
    }
}
