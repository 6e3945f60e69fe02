/*
 * Covers the screens a logged-in customer reaches from the main screen's drawer and links: ride
 * history and rating, the offline dialog, feedback, the legal notice, the tutorial and the push
 * dialog. setUp starts the app and builds MainActivity as a returning user at a Paris point. The
 * helpers select drawer entries, wait for a backend answer plus some extra looper time, press the
 * latest dialog's positive button, and make hails through the app's Requests so the backend
 * replacement has rides to list. Assertions then read both the app's views and the backend's
 * stored records.
 */
package com.milerix.taxiparis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.android.material.navigation.NavigationView;
import com.milerix.SdkTestSupport;
import com.milerix.taxiparis.activities.MainActivity;
import com.milerix.taxiparis.activities.MentionsLegalesActivity;
import com.milerix.taxiparis.activities.TutorielActivity;
import com.milerix.taxiparis.fragments.MesCoursesFragment;
import com.milerix.taxiparis.fragments.NotationFragment;
import com.milerix.taxiparis.fragments.feedback.FeedbackFragment;
import com.milerix.taxiparis.fragments.home.HomeFragment;
import com.milerix.taxiparis.network.Requests;
import com.milerix.taxiparis.objects.Commande;
import com.milerix.taxiparis.utils.APPushDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class RidesAndMoreTest {

    private Backend backend;
    private ActivityController<MainActivity> home;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        backend = AppTestSupport.startApp();
        // home keeps the controller so tests can pause and resume the main screen; main is the
        // activity it drives.
        home = AppTestSupport.returningUser(backend, 48.8566, 2.3522);
        main = home.get();
    }

    @After
    public void tearDown() {
        SdkTestSupport.finish(backend);
    }

    private void menu(int item) {
        NavigationView drawer = (NavigationView) main.findViewById(R.id.nav_view);
        // Calls the drawer's selection handler directly with the menu item, as a tap on that item
        // would.
        main.onNavigationItemSelected(drawer.getMenu().findItem(item));
        // Runs the fragment change the selection posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void answered() {
        SdkTestSupport.idleUntilAnswered(backend);
        // After the answer, 400 ms more of looper time lets delayed main-thread work run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    /**
     * Presses the positive button of the latest dialog, which must be an AppCompat AlertDialog,
     * then runs what the press posted.
     */
    private static void positive() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A hail sent through the app's requests; with ride, followed to the taxi's arrival. */
    private void hail(boolean ride) {
        Requests requests = ApplicationProject.getInstance().getRequests();
        Commande commande = new Commande();
        commande.setLat("48.8566");
        commande.setLng("2.3522");
        commande.setAdresse("2 Place de l'Hôtel de Ville, 75004 Paris");
        // A one-slot array lets the callback store the hail id; the slot stays null until the
        // backend answers.
        String[] id = new String[1];
        // The callback takes id_hail from the first response element, a JSON object.
        requests.postHeler(main, commande, null, response -> id[0] = ((org.json.JSONObject) response[0]).optString("id_hail"));
        SdkTestSupport.idleUntil(() -> id[0] != null);
        if (ride) {
            // Two reads of the hail, because the backend replacement moves a received hail on, to
            // accepted_by_taxi or a refusal, only from its second request.
            for (int i = 0; i < 2; i++) {
                requests.getHeler(main, id[0], response -> { });
                answered();
            }
            // The customer accepts, then taxi_arrived is sent. Any customer status other than
            // accepted_by_customer frees the hail's taxi in the backend, so later hails can get it
            // again.
            for (String status : new String[]{"accepted_by_customer", "taxi_arrived"}) {
                requests.changerStatus(main, id[0], status, response -> { });
                answered();
            }
        }
    }

    private ListView rides() {
        return (ListView) main.findViewById(R.id.listview_mes_courses);
    }

    @Test
    public void ridesAreListedAndRatingOneSendsItAndShowsItRated() {
        // nav_deux opens the rides list; with no hails yet, its empty text shows.
        menu(R.id.nav_deux);
        answered();
        assertTrue(main.fragment instanceof MesCoursesFragment);
        assertEquals(View.VISIBLE, main.findViewById(R.id.text_mes_courses_no_course).getVisibility());

        // On a fresh backend the followed hail gets id H1 and the unfollowed one gets H2, which
        // stays at received.
        hail(true);
        hail(false);
        // Leaves the rides screen so the next selection loads the list again.
        main.popback();
        shadowOf(Looper.getMainLooper()).idle();
        menu(R.id.nav_deux);
        answered();
        // Of the two hails, only one row is expected.
        assertEquals(1, rides().getAdapter().getCount());
        // getView builds the row straight from the adapter, without laying the list out.
        View row = rides().getAdapter().getView(0, null, rides());
        assertEquals(View.VISIBLE, row.findViewById(R.id.text_item_mes_courses_noter).getVisibility());
        // An unrated ride shows the rate link and hides the score.
        assertEquals(View.GONE, row.findViewById(R.id.layout_item_mes_courses_note).getVisibility());

        row.findViewById(R.id.text_item_mes_courses_noter).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.fragment instanceof NotationFragment);
        View touch = main.findViewById(R.id.layout_notation_touch);
        long now = SystemClock.uptimeMillis();
        // A touch one pixel in from the right end of the rating strip is expected to select the
        // fifth star.
        touch.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, touch.getWidth() - 1, 5, 0));
        assertTrue(main.findViewById(R.id.image_notation_5).isSelected());
        ((Spinner) main.findViewById(R.id.spinner_notation)).setSelection(2);
        ((EditText) main.findViewById(R.id.edit_opinion_notation)).setText("Très ponctuel");
        main.findViewById(R.id.text_notation_envoyer).performClick();
        // Confirms the send dialog before waiting for the backend's answer.
        positive();
        answered();
        // H1 is the followed hail. The backend checks that the rating is 1 to 5 and that the
        // reason key has the expected form, then stores rating, reason key and comment on the hail
        // as sent.
        JsonNode rated = backend.app.hails.get("H1");
        assertEquals("5", rated.get("rating").asText());
        // Spinner position 2 is expected to send this reason key.
        assertEquals("rating_good_reason_2", rated.get("rating_reason").asText());
        assertEquals("Très ponctuel", rated.get("rating_comment").asText());
        assertEquals("Thank you, your rating was sent.", AppTestSupport.dialogMessage());
        ShadowDialog.getLatestDialog().dismiss();
        shadowOf(Looper.getMainLooper()).idle();

        // Reopening loads the list from the backend again, now with the rating.
        menu(R.id.nav_deux);
        answered();
        View ratedRow = rides().getAdapter().getView(0, null, rides());
        assertEquals(View.GONE, ratedRow.findViewById(R.id.text_item_mes_courses_noter).getVisibility());
        assertEquals("5", ((TextView) ratedRow.findViewById(R.id.text_item_mes_courses_note)).getText().toString());
        // Opening a rated ride shows the rating read-only: no send button, and the reason spinner
        // disabled on the reason that was sent.
        ratedRow.findViewById(R.id.layout_item_mes_courses_note).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, main.findViewById(R.id.text_notation_envoyer).getVisibility());
        Spinner reason = (Spinner) main.findViewById(R.id.spinner_notation);
        assertFalse(reason.isEnabled());
        assertEquals("Clean car", reason.getSelectedItem().toString());
    }

    @Test
    public void offlineMyRidesShowsTheNoConnectionDialogAndSendsNothing() {
        // With no connection, opening the rides list still switches fragment but shows the
        // no-connection dialog.
        AppTestSupport.offline();
        menu(R.id.nav_deux);
        assertTrue(main.fragment instanceof MesCoursesFragment);
        AlertDialog offline = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(offline.isShowing());
        assertEquals("No connection", shadowOf(offline).getTitle().toString());
        assertEquals("Check your internet connection and try again.", AppTestSupport.dialogMessage());
        answered();
        // Waiting for the backend first shows that no hail list request went out, even given time.
        assertTrue(backend.calls("GET", "/v2/hails/").isEmpty());
    }

    @Test
    public void feedbackIsPostedThenHomeAndAnEmptyCommentCannotBeSent() {
        menu(R.id.nav_cinq);
        assertTrue(main.fragment instanceof FeedbackFragment);
        // The send button stays disabled until a comment is typed.
        assertFalse(main.findViewById(R.id.btn_send_review).isEnabled());
        ((EditText) main.findViewById(R.id.edit_comment_review)).setText("Appli très pratique");
        ((EditText) main.findViewById(R.id.edit_mail_review)).setText("lea@example.org");
        // Flipping the switch asks for contact by e-mail; the backend stores this as true only
        // when the field arrives as 1, so phone contact stays false.
        main.findViewById(R.id.switch_mail_review).performClick();
        main.findViewById(R.id.btn_send_review).performClick();
        positive();
        answered();
        // The backend keeps reviews in arrival order, and this is the only one sent.
        JsonNode review = backend.app.reviews.get(0);
        assertEquals("Appli très pratique", review.get("content").asText());
        assertEquals("lea@example.org", review.get("email").asText());
        assertTrue(review.get("contact_by_email").asBoolean());
        assertFalse(review.get("contact_by_phone").asBoolean());
        // The second positive press closes the dialog shown after sending and returns to the home
        // fragment.
        positive();
        assertTrue(main.fragment instanceof HomeFragment);
    }

    @Test
    public void legalNoticeShowsTheServedText() {
        main.findViewById(R.id.text_mentions_legales).performClick();
        MentionsLegalesActivity legal = AppTestSupport.follow(MentionsLegalesActivity.class);
        // The page text is fetched from the backend's infos route before the web view is given it.
        answered();
        WebView page = (WebView) legal.findViewById(R.id.webview_mentions);
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("Mentions légales"));
        legal.findViewById(R.id.image_mentions_fermer).performClick();
        assertTrue(legal.isFinishing());
    }

    @Test
    public void tutorialClosesForGoodAndOpensAgainFromTheDrawer() {
        // Clears the tutorial flag; resuming the main screen then makes it start the tutorial
        // again.
        ApplicationProject.getInstance().getPrefManager().writeBoolean("PREFS_KEY_TUTO", false);
        home.pause().resume();
        TutorielActivity tutorial = AppTestSupport.follow(TutorielActivity.class);
        assertEquals(3, ((ViewPager) tutorial.findViewById(R.id.viewpager_tuto_slideshow)).getAdapter().getCount());
        assertEquals(3, ((android.view.ViewGroup) tutorial.findViewById(R.id.layout_tuto_slideshow_points)).getChildCount());
        // Back is consumed, returning true, and the tutorial stays open; its close button ends it.
        assertTrue(tutorial.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertFalse(tutorial.isFinishing());
        tutorial.findViewById(R.id.image_tuto_close).performClick();
        assertTrue(tutorial.isFinishing());

        // After the tutorial was closed, a second resume is expected to start nothing.
        home.pause().resume();
        assertTrue(AppTestSupport.startedIntents().isEmpty());
        // nav_trois starts the tutorial on demand.
        menu(R.id.nav_trois);
        assertEquals(TutorielActivity.class.getName(), AppTestSupport.startedIntents().get(0).getComponent().getClassName());
    }

    @Test
    public void pushDialogShowsItsMessageAndOpensItsLink() {
        Intent intent = new Intent(main, APPushDialog.class).putExtra("message", "Course offerte ce week-end")
                .putExtra("url", "https://www.taxiparis.example/offre");
        // The dialog activity is built with the push's message and link as extras, as a push would
        // start it.
        APPushDialog dialog = Robolectric.buildActivity(APPushDialog.class, intent).setup().get();
        answered();
        assertEquals("Course offerte ce week-end", AppTestSupport.dialogMessage());
        assertEquals("Open link", ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        positive();
        // The positive button starts an intent whose data is the push's link, and the dialog
        // activity then finishes.
        assertEquals("https://www.taxiparis.example/offre", AppTestSupport.startedIntents().get(0).getDataString());
        assertTrue(dialog.isFinishing());
    }
}
