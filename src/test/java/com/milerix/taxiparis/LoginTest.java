/*
 * Exercises phone login in ConnexionActivity against the backend replacement, reading the expected
 * token and SMS code straight from its customer records. setUp starts the app, lets MainActivity
 * open the login and waits for the backend to answer. Each test then works the login through the
 * helpers: openCountries opens the country picker and lays out its list, tap presses a row by
 * name, click presses a view and waits for the backend, and page tells which of the login's pages
 * shows.
 */
package com.milerix.taxiparis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.fasterxml.jackson.databind.JsonNode;
import com.milerix.MileRixManager;
import com.milerix.SdkTestSupport;
import com.milerix.taxiparis.activities.ConnexionActivity;
import com.milerix.taxiparis.activities.MainActivity;
import com.milerix.taxiparis.adapters.CountryRecyclerAdapter;
import com.milerix.taxiparis.fragments.ParametresFragment;
import com.milerix.taxiparis.utils.PrefsManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    private Backend backend;
    private ConnexionActivity login;

    @Before
    public void setUp() throws Exception {
        backend = AppTestSupport.startApp();
        // First start: the main screen loads the texts and stacks the login.
        Robolectric.buildActivity(MainActivity.class).setup();
        // follow returns the login activity the main screen started, so tests act on the instance
        // the app itself opened.
        login = AppTestSupport.follow(ConnexionActivity.class);
        // Waits until the requests started by both screens are answered, before any test acts.
        SdkTestSupport.idleUntilAnswered(backend);
    }

    @After
    public void tearDown() {
        SdkTestSupport.finish(backend);
    }

    private int page() {
        // Page 0 takes the phone number, page 1 the SMS code.
        return ((ViewPager) login.findViewById(R.id.viewpager_connexion)).getCurrentItem();
    }

    private void click(int id) {
        login.findViewById(id).performClick();
        // Every click waits for the backend, so checks made after it see the state once any answer
        // has been handled.
        SdkTestSupport.idleUntilAnswered(backend);
    }

    private RecyclerView openCountries() {
        click(R.id.text_connexion_telephone_indicateur);
        // The picker is the latest dialog, opened by the click on the country code field.
        Dialog dialog = ShadowDialog.getLatestDialog();
        RecyclerView recycler = (RecyclerView) dialog.findViewById(R.id.dialog_country_recycler_country);
        // RecyclerView creates row views only during layout, and this dialog's list isn't laid out
        // here, so an exact 1000 by 3000 pass gives tap rows to search.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 1000, 3000);
        return recycler;
    }

    private static void tap(RecyclerView recycler, String name) {
        // Only rows already laid out are searched; a name in a row past the laid-out area is not
        // found.
        for (int i = 0; i < recycler.getChildCount(); i++) {
            View row = recycler.getChildAt(i);
            if (((TextView) row.findViewById(R.id.text_item_country_name)).getText().toString().equals(name)) {
                long now = SystemClock.uptimeMillis();
                float x = row.getX() + row.getWidth() / 2f;
                float y = row.getY() + row.getHeight() / 2f;
                // A down and then an up at the row's center, 50 ms apart, act as a finger tap
                // dispatched through the list.
                recycler.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
                recycler.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
                return;
            }
        }
        // No laid-out row has this exact name.
        throw new AssertionError("no row " + name);
    }

    @Test
    public void fullLoginEndsConnectedWithTheTokenStored() {
        RecyclerView countries = openCountries();
        // The full picker lists 22 countries once the backend's list has loaded.
        assertEquals(22, countries.getAdapter().getItemCount());
        tap(countries, "France");
        // Picking France sets the code field to +33.
        assertEquals("+33", ((TextView) login.findViewById(R.id.text_connexion_telephone_indicateur)).getText().toString());

        ((EditText) login.findViewById(R.id.edit_connexion_telephone_num)).setText("0612345678");
        click(R.id.text_connexion_telephone_valider);
        // The code page shows only after the backend's answer is handled, so the test waits for
        // page 1 rather than checking once.
        SdkTestSupport.idleUntil(() -> page() == 1);
        // The backend keys customers by international number with spaces removed; the typed
        // 0612345678 is expected under +33612345678.
        JsonNode customer = backend.app.customers.get("+33612345678");
        PrefsManager prefs = ApplicationProject.getInstance().getPrefManager();
        // Each POST to /v2/customers/ gives a new random token, so a match with the stored
        // customer proves the latest answer was saved in both the app's preferences and the SDK's
        // configuration.
        assertEquals(customer.get("token").asText(), prefs.readString("PREFS_KEY_USER_TOKEN", ""));
        assertEquals(customer.get("token").asText(), MileRixManager.getInstance().getLocalConfiguration().getUserToken());
        assertEquals("+33612345678", prefs.readString("PREFS_KEY_USER_NUM", ""));

        ((EditText) login.findViewById(R.id.edit_connexion_code_num)).setText(customer.get("code").asText());
        click(R.id.text_connexion_code_valider);
        // A right code closes the login and marks the user as connected.
        assertTrue(login.isFinishing());
        assertTrue(prefs.readBoolean("PREFS_KEY_USER_CONNECTED", false));
    }

    @Test
    public void wrongCodeStaysOnTheCodePageAndNoCodeGoesBackToTheNumber() {
        // Belgique sets +32, so the customer is stored under +32470123456.
        tap(openCountries(), "Belgique");
        ((EditText) login.findViewById(R.id.edit_connexion_telephone_num)).setText("470123456");
        click(R.id.text_connexion_telephone_valider);
        SdkTestSupport.idleUntil(() -> page() == 1);
        // The real code is read so that the code typed next, whichever of 1111 and 2222 differs
        // from it, is always wrong.
        String code = backend.app.customers.get("+32470123456").get("code").asText();

        ((EditText) login.findViewById(R.id.edit_connexion_code_num)).setText(code.equals("1111") ? "2222" : "1111");
        click(R.id.text_connexion_code_valider);
        assertEquals("The code you typed is wrong.", AppTestSupport.dialogMessage());
        assertFalse(login.isFinishing());
        assertEquals(1, page());

        // The no-code link goes back to the number page.
        click(R.id.text_connexion_code_fail);
        assertEquals(0, page());
    }

    @Test
    public void refusedNumberStaysOnTheNumberPage() {
        tap(openCountries(), "France");
        ((EditText) login.findViewById(R.id.edit_connexion_telephone_num)).setText("06-ABC");
        click(R.id.text_connexion_telephone_valider);
        // The app sends the country code and the typed text joined, here +33 and 06-ABC. The
        // backend accepts only a plus sign followed by 6 to 15 digits, so it refuses the number
        // and makes no customer.
        assertEquals("+3306-ABC", backend.calls("POST", "/v2/customers/").get(0).fields.get("phone"));
        assertTrue(backend.app.customers.isEmpty());
        assertEquals(0, page());
    }

    @Test
    public void countryFilterNarrowsTheList() {
        RecyclerView countries = openCountries();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_country_edit)).setText("fr");
        CountryRecyclerAdapter adapter = (CountryRecyclerAdapter) countries.getAdapter();
        // Filtering by fr keeps 2 names, in list order: Afrique du Sud matches inside a word and
        // France at its start, ignoring case.
        assertEquals(2, adapter.getItemCount());
        assertEquals("Afrique du Sud", adapter.getCountries().get(0).getName());
        assertEquals("France", adapter.getCountries().get(1).getName());
    }

    @Test
    public void countryPickerOpenedOfflineIsEmptyAndSearchable() {
        // With no connection, the login built directly below, without the main screen, never gets
        // the country list, so the filtered picker holds 0 rows.
        AppTestSupport.offline();
        ConnexionActivity early = Robolectric.buildActivity(ConnexionActivity.class).setup().get();
        early.findViewById(R.id.text_connexion_telephone_indicateur).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.dialog_country_edit)).setText("fr");
        RecyclerView recycler = (RecyclerView) dialog.findViewById(R.id.dialog_country_recycler_country);
        assertEquals(0, recycler.getAdapter().getItemCount());
    }

    @Test
    public void changeNumberInTheSettingsOpensTheLoginAgain() {
        PrefsManager prefs = ApplicationProject.getInstance().getPrefManager();
        // Seeds a connected user with a known number before the main screen is built, so the
        // settings page has a number to show.
        prefs.writeBoolean("PREFS_KEY_USER_CONNECTED", true);
        prefs.writeBoolean("PREFS_KEY_TUTO", true);
        prefs.writeString("PREFS_KEY_USER_NUM", "+33612345678");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.goToFragment(ParametresFragment.TAG);
        // Runs the fragment change so the settings views exist.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("+33612345678", ((TextView) main.findViewById(R.id.text_parametres_num)).getText().toString());
        // Called for its effect with the result dropped, so the check below reads the intent
        // started by the click as the first one.
        AppTestSupport.startedIntents();
        main.findViewById(R.id.text_parametres_changer_num).performClick();
        assertEquals(ConnexionActivity.class.getName(), AppTestSupport.startedIntents().get(0).getComponent().getClassName());
        // Changing the number also clears the connected flag; the default of true makes a missing
        // key fail this check.
        assertFalse(prefs.readBoolean("PREFS_KEY_USER_CONNECTED", true));
    }
}
