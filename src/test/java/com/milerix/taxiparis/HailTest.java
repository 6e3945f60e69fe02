/*
 * Drives a hail end to end against the backend replacement. A returning user opens the hail screen
 * from the main screen and sends the hail. The order screen then swaps its fragment as the backend
 * moves the hail through its statuses. Each test starts a fresh app and backend in setUp and
 * finishes both in tearDown, which is why a test's first hail can be read as H1. The helpers share
 * the backend and the main screen held in fields, so a test must set main before any helper that
 * clicks on it. Assertions read the backend's stored hails, its recorded calls, and the dialogs
 * and fragments the app shows.
 */
package com.milerix.taxiparis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.fasterxml.jackson.databind.JsonNode;
import com.milerix.SdkTestSupport;
import com.milerix.taxiparis.activities.CommandeActivity;
import com.milerix.taxiparis.activities.HelerTaxiActivity;
import com.milerix.taxiparis.activities.MainActivity;
import com.milerix.taxiparis.fragments.commande.RechercheTaxiFragment;
import com.milerix.taxiparis.fragments.commande.TaxiEnRouteFragment;
import com.milerix.taxiparis.fragments.commande.TaxiPretFragment;
import com.milerix.taxiparis.fragments.feedback.FeedbackFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;

import backend.AppRoutes;
import backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class HailTest {

    /**
     * Position of the user's location fix, also the reference point for the backend's near-taxi
     * list and for the distance checks.
     */
    private static final double LAT = 48.8566;
    private static final double LNG = 2.3522;

    private Backend backend;
    /**
     * Set by each test from returningUser; hailScreen and order click on it, so calling them
     * before it is set throws a NullPointerException.
     */
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        backend = AppTestSupport.startApp();
    }

    @After
    public void tearDown() {
        SdkTestSupport.finish(backend);
    }

    private HelerTaxiActivity hailScreen() {
        // The address field is filled only after setup returns, so the screen is returned once
        // that field holds text rather than at once.
        main.findViewById(R.id.layout_home_heler).performClick();
        HelerTaxiActivity heler = AppTestSupport.follow(HelerTaxiActivity.class);
        SdkTestSupport.idleUntil(() -> address(heler).length() > 0);
        return heler;
    }

    private static String address(HelerTaxiActivity heler) {
        return ((AutoCompleteTextView) heler.findViewById(R.id.autocomplete_heler_addresse)).getText().toString();
    }

    /** Sends the hail from the hail screen and follows the order screen it opens. */
    private ActivityController<CommandeActivity> order() {
        HelerTaxiActivity heler = hailScreen();
        heler.findViewById(R.id.text_heler_valider).performClick();
        // Waits until the backend has answered the hail request before looking for the order
        // screen it leads to.
        SdkTestSupport.idleUntilAnswered(backend);
        // startedIntents drains the record of started activities, oldest first, and hailScreen's
        // follow already drained it, so index 0 is the first activity started since: the order
        // screen.
        Intent opened = AppTestSupport.startedIntents().get(0);
        assertEquals(CommandeActivity.class.getName(), opened.getComponent().getClassName());
        // Built from the exact intent the app sent, so the order screen sees the same extras;
        // visible() shows its window as the system would.
        return Robolectric.buildActivity(CommandeActivity.class, opened).setup().visible();
    }

    private static Fragment shown(CommandeActivity order) {
        // The order screen shows one step at a time in the fragment_home container, and tests
        // compare that fragment's class to know which step is on screen.
        return order.getSupportFragmentManager().findFragmentById(R.id.fragment_home);
    }

    private JsonNode hail() {
        // Takes the first hail the backend stored; tests call it only while one hail exists, while
        // the cancel helper looks the newest hail up by id instead.
        return backend.app.hails.values().iterator().next();
    }

    private void awaitShown(CommandeActivity order, Class<?> type) {
        // Each step changes only after a backend answer, so the fragment class is polled until it
        // matches.
        SdkTestSupport.idleUntil(() -> type.isInstance(shown(order)));
    }

    private static void yes() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the positive button's click posted, so the next dialog or screen change is
        // present when the caller looks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void hailFollowsTheOrderFromSearchingToArrived() {
        // The controller is kept so the main screen can be paused and resumed after the ride ends.
        ActivityController<MainActivity> home = AppTestSupport.returningUser(backend, LAT, LNG);
        main = home.get();
        CommandeActivity order = order().get();
        // The stored address carries a postcode suffix that the screen shows on a second line, as
        // the next assertion shows; stripping it compares the street part alone.
        assertEquals("2 Place de l'Hôtel de Ville", hail().get("address").asText().replace(", 75004 Paris", ""));
        // No taxi was picked on the map, so the hail names no taxi and the backend assigns one.
        assertFalse(hail().has("id_taxi"));
        assertTrue(shown(order) instanceof RechercheTaxiFragment);
        assertEquals("2 Place de l'Hôtel de Ville\n 75004 Paris",
                ((TextView) order.findViewById(R.id.text_commande_recherche_adresse_desc)).getText().toString());

        awaitShown(order, TaxiPretFragment.class);
        JsonNode taxi = hail().get("taxi");
        // The assigned taxi is the first one the backend lists near the fix with an empty filter.
        assertEquals(backend.app.near(LAT, LNG, Backend.JSON.createObjectNode()).get(0).get("id_taxi").asText(), taxi.get("id_taxi").asText());
        // The ready step's description begins with the taxi's constructor and model fields joined
        // by one space.
        assertTrue(((TextView) order.findViewById(R.id.text_commande_taxi_pret_desc)).getText().toString()
                .startsWith(taxi.get("constructor").asText() + " " + taxi.get("model").asText()));

        order.findViewById(R.id.text_commande_taxi_pret_confirmer).performClick();
        awaitShown(order, TaxiEnRouteFragment.class);
        assertEquals("accepted_by_customer", hail().get("status").asText());
        // Distance from the taxi's position at assignment to the fix; the wait below passes only
        // once the backend has moved the taxi nearer, e.g. from 0.5 km to anything under 0.5 km.
        double start = AppRoutes.distanceKm(taxi.get("lat").asDouble(), taxi.get("lng").asDouble(), LAT, LNG);
        SdkTestSupport.idleUntil(() -> AppRoutes.distanceKm(hail().get("taxi").get("lat").asDouble(),
                hail().get("taxi").get("lng").asDouble(), LAT, LNG) < start);

        order.findViewById(R.id.text_commande_taxi_en_route_arrive).performClick();
        // Pressing arrived ends the order screen, and the backend then holds taxi_arrived.
        SdkTestSupport.idleUntil(order::isFinishing);
        assertEquals("taxi_arrived", hail().get("status").asText());
        // Back on the main screen, Home stays, without asking to quit.
        assertFalse(main.isFinishing());
        // Pause and resume replay the main screen coming back to the front after the order screen
        // closes.
        home.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.fragment instanceof com.milerix.taxiparis.fragments.home.HomeFragment);
        // The check fails only if the latest dialog is showing and also asks to quit.
        assertFalse(ShadowDialog.getLatestDialog().isShowing()
                && "Do you want to quit the app?".equals(AppTestSupport.dialogMessage()));
    }

    @Test
    public void declineEndsTheOrderAndACountdownNeverOutlivesItsScreen() {
        main = AppTestSupport.returningUser(backend, LAT, LNG).get();
        CommandeActivity order = order().get();
        awaitShown(order, TaxiPretFragment.class);
        // Declining on the ready step asks for confirmation first, which yes() gives.
        order.findViewById(R.id.text_commande_taxi_pret_annuler).performClick();
        yes();
        SdkTestSupport.idleUntil(order::isFinishing);
        assertEquals("declined_by_customer", hail().get("status").asText());

        // A second order, stored by the backend as H2, is left on its ready step and then
        // destroyed.
        ActivityController<CommandeActivity> left = order();
        awaitShown(left.get(), TaxiPretFragment.class);
        left.pause().stop().destroy();
        // 16 s of main-looper time pass, one more than the 15 s after which an unanswered ready
        // step times out in the test below, so a countdown still running would send its PATCH
        // here.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
        SdkTestSupport.idleUntilAnswered(backend);
        // No PATCH reached H2, so destroying the screen stopped its countdown.
        assertTrue(backend.calls("PATCH", "/v2/hails/H2").isEmpty());
    }

    @Test
    public void unansweredTaxiTimesOutAndEndsWithItsMessage() {
        main = AppTestSupport.returningUser(backend, LAT, LNG).get();
        CommandeActivity order = order().get();
        awaitShown(order, TaxiPretFragment.class);
        // Advancing the main clock by 15 s with the ready step unanswered lets its countdown run
        // out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        SdkTestSupport.idleUntil(() -> "timeout_customer".equals(hail().get("status").asText()));
        SdkTestSupport.idleUntilAnswered(backend);
        // Exactly one PATCH reached the hail, so the timeout is sent once.
        assertEquals(1, backend.calls("PATCH", "/v2/hails/H1").size());
        // Every shown dialog is scanned rather than the latest, since another may have been shown
        // after the timeout message; the matching one is dismissed, and the order screen is then
        // expected to finish.
        List<android.app.Dialog> dialogs = ShadowDialog.getShownDialogs();
        boolean timeoutShown = false;
        for (android.app.Dialog dialog : dialogs) {
            TextView message = (TextView) dialog.findViewById(android.R.id.message);
            if (message != null && message.getText().toString().equals("You did not confirm in time: the ride is cancelled.")) {
                timeoutShown = true;
                dialog.dismiss();
            }
        }
        assertTrue(timeoutShown);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(order.isFinishing());
    }

    /** Confirms the taxi, then cancels it on its way: an incident is reported and "A problem?" asked. */
    private CommandeActivity cancelledOnTheWay() {
        CommandeActivity order = order().get();
        // Looks up the newest hail by id, taking the backend to number hails H1, H2 and so on in
        // creation order, as the paths in the other tests show; hail() would return the first hail
        // when this helper runs a second time.
        JsonNode hail = backend.app.hails.get("H" + backend.app.hails.size());
        awaitShown(order, TaxiPretFragment.class);
        order.findViewById(R.id.text_commande_taxi_pret_confirmer).performClick();
        awaitShown(order, TaxiEnRouteFragment.class);
        // Cancelling while the taxi is on its way needs a confirmation, and the backend then
        // records an incident rather than a decline.
        order.findViewById(R.id.text_commande_taxi_en_route_annuler).performClick();
        yes();
        SdkTestSupport.idleUntil(() -> "incident_customer".equals(hail.get("status").asText()));
        SdkTestSupport.idleUntilAnswered(backend);
        // The app then asks whether something went wrong, and callers answer that question.
        assertEquals("Did something go wrong during your ride?", AppTestSupport.dialogMessage());
        return order;
    }

    @Test
    public void cancelOnTheWayReportsAnIncidentAndLeadsToFeedback() {
        main = AppTestSupport.returningUser(backend, LAT, LNG).get();
        CommandeActivity order = cancelledOnTheWay();
        // Answering yes opens the feedback step inside the same order screen.
        yes();
        assertTrue(shown(order) instanceof FeedbackFragment);
        ((TextView) order.findViewById(R.id.edit_comment_review)).setText("Le taxi n'est jamais venu");
        order.findViewById(R.id.btn_send_review).performClick();
        // Sending the review asks for confirmation; the later yes() closes the dialog shown once
        // the backend has stored the review, and only then does the order screen finish.
        yes();
        SdkTestSupport.idleUntilAnswered(backend);
        assertEquals("Le taxi n'est jamais venu", backend.app.reviews.get(0).get("content").asText());
        yes();
        SdkTestSupport.idleUntil(order::isFinishing);

        // A second hail: refusing the problem question closes the order screen without feedback
        // and leaves the main screen on its home fragment.
        CommandeActivity noThanks = cancelledOnTheWay();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        SdkTestSupport.idleUntil(noThanks::isFinishing);
        assertFalse(main.isFinishing());
        assertTrue(main.fragment instanceof com.milerix.taxiparis.fragments.home.HomeFragment);
    }

    @Test
    public void cancelOnTheWayAnsweredAfterTheOrderScreenClosedShowsNothing() {
        main = AppTestSupport.returningUser(backend, LAT, LNG).get();
        ActivityController<CommandeActivity> order = order();
        awaitShown(order.get(), TaxiPretFragment.class);
        order.get().findViewById(R.id.text_commande_taxi_pret_confirmer).performClick();
        awaitShown(order.get(), TaxiEnRouteFragment.class);
        // The answer waits until the user has closed the order screen.
        java.util.concurrent.CountDownLatch closed = new java.util.concurrent.CountDownLatch(1);
        // The stored route is kept and replaced by one that holds each PATCH on the backend thread
        // until the latch opens, up to 5 s, then answers it as before; if the wait times out it
        // answers with null.
        Backend.Route patch = backend.route("PATCH", "/v2/hails/*");
        backend.route("PATCH", "/v2/hails/*", call -> closed.await(5, java.util.concurrent.TimeUnit.SECONDS) ? patch.handle(call) : null);
        order.get().findViewById(R.id.text_commande_taxi_en_route_annuler).performClick();
        yes();
        // The order screen is destroyed while its cancel request is still held, so the answer
        // arrives after the screen is gone.
        order.pause().stop().destroy();
        // Releasing the latch only after destroy fixes that order; the waits below then let the
        // held answer reach the app.
        closed.countDown();
        SdkTestSupport.idleUntil(() -> "incident_customer".equals(hail().get("status").asText()));
        SdkTestSupport.idleUntilAnswered(backend);
        assertFalse(main.isFinishing());
    }

    @Test
    public void busyChosenTaxiDeclinesAndTheOrderEndsWithItsMessage() {
        main = AppTestSupport.returningUser(backend, LAT, LNG).get();
        // Marks T106 busy in the backend, so the hail sent to it ends declined by the taxi.
        backend.app.busy.add("T106");
        main.findViewById(R.id.layout_home_heler).performClick();
        // The hail screen's intent is given the taxi id extra, as picking a taxi on the map does,
        // before the screen is built from it.
        Intent hailIntent = AppTestSupport.startedIntents().get(0).putExtra("com.milerix.taxiparis.EXTRA_ID", "T106");
        HelerTaxiActivity heler = Robolectric.buildActivity(HelerTaxiActivity.class, hailIntent).setup().get();
        SdkTestSupport.idleUntil(() -> address(heler).length() > 0);
        heler.findViewById(R.id.text_heler_valider).performClick();
        SdkTestSupport.idleUntilAnswered(backend);
        assertEquals("T106", hail().get("id_taxi").asText());
        // Built without visible(), since the test reads only dialogs and the finishing state.
        CommandeActivity order = Robolectric.buildActivity(CommandeActivity.class, AppTestSupport.startedIntents().get(0)).setup().get();
        SdkTestSupport.idleUntil(() -> "declined_by_taxi".equals(hail().get("status").asText()));
        SdkTestSupport.idleUntilAnswered(backend);
        assertEquals("Declined by the taxi", AppTestSupport.dialogMessage());
        ShadowDialog.getLatestDialog().dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(order.isFinishing());
    }

    @Test
    public void hailScreenSuggestsAtMostFiveAddressesAndShowsAServerError() {
        main = AppTestSupport.returningUser(backend, LAT, LNG).get();
        HelerTaxiActivity heler = hailScreen();
        AutoCompleteTextView field = (AutoCompleteTextView) heler.findViewById(R.id.autocomplete_heler_addresse);
        field.setText("rue de rivoli");
        // Suggestions fill in after typing, so the adapter count is polled until it holds five.
        SdkTestSupport.idleUntil(() -> field.getAdapter().getCount() == 5);
        field.setText("rue de rivoli 228");
        // A fuller query narrows the list to a single address.
        SdkTestSupport.idleUntil(() -> field.getAdapter().getCount() == 1);
        assertEquals("228 Rue de Rivoli, 75001 Paris", field.getAdapter().getItem(0));
        // Picks the first suggestion through the field's own listener; it accepts a null parent
        // and view, so it goes by the position.
        field.getOnItemClickListener().onItemClick(null, null, 0, 0);
        assertEquals("228 Rue de Rivoli, 75001 Paris", address(heler));

        // With the backend's registered devices emptied, it refuses the hail with its
        // unknown-customer error text.
        backend.app.devices.clear();
        heler.findViewById(R.id.text_heler_valider).performClick();
        SdkTestSupport.idleUntilAnswered(backend);
        assertEquals("Client inconnu : connectez-vous.", AppTestSupport.dialogMessage());
        // After the refusal nothing is stored and no order screen starts.
        assertTrue(backend.app.hails.isEmpty());
        assertTrue(AppTestSupport.startedIntents().isEmpty());
        assertNotNull(heler);
    }
}
