/*
 * Robolectric tests of the taxi app's start-up: the launcher splash leading to the main screen,
 * redirections on first start, the location permission, the location settings prompt, the back-key
 * quit dialog and a dialog that is not shown twice. Each test gets its backend from
 * AppTestSupport.startApp, and SdkTestSupport.finish drains the transport and then stops it.
 * returningUserMain writes the connected and tutorial preferences and grants fine location before
 * building MainActivity. Several tests wait with idleUntilAnswered for every SDK call to be
 * answered before checking dialogs.
 */
package com.milerix.taxiparis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.text.Spanned;
import android.view.KeyEvent;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.navigation.NavigationView;
import com.milerix.SdkTestSupport;
import com.milerix.taxiparis.activities.MainActivity;
import com.milerix.taxiparis.activities.SplashScreenActivity;
import com.milerix.taxiparis.fragments.home.HomeFragment;
import com.milerix.taxiparis.maps.location.LocationTracker;
import com.milerix.taxiparis.utils.CustomTypefaceStyleSpan;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    private Backend backend;

    @Before
    public void setUp() throws Exception {
        backend = AppTestSupport.startApp();
    }

    @After
    public void tearDown() {
        SdkTestSupport.finish(backend);
    }

    private static List<String> startedNames() {
        List<String> names = new ArrayList<>();
        for (Intent intent : AppTestSupport.startedIntents()) {
            // Explicit intents are named by their short class name, and implicit ones, such as the
            // permission request, by their action.
            names.add(intent.getComponent() != null ? intent.getComponent().getShortClassName() : intent.getAction());
        }
        return names;
    }

    private MainActivity returningUserMain() {
        ApplicationProject.getInstance().getPrefManager().writeBoolean("PREFS_KEY_USER_CONNECTED", true);
        ApplicationProject.getInstance().getPrefManager().writeBoolean("PREFS_KEY_TUTO", true);
        // Granted before building the activity, so it does not request fine location itself.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void launcherLeadsToTheMainScreenWithHomeAndTheDrawerTitlesFromTheTexts() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertEquals(SplashScreenActivity.class.getName(), launch.getComponent().getClassName());
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class, launch).setup().get();
        // Moves the main looper clock 3 seconds forward, so tasks the splash schedules within that
        // time run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // Done once the main screen is up: back from it leaves the app.
        assertTrue(splash.isFinishing());

        MainActivity main = AppTestSupport.follow(MainActivity.class);
        NavigationView drawer = (NavigationView) main.findViewById(R.id.nav_view);
        // The drawer titles arrive asynchronously from the texts, so this waits until the first
        // item reads HOME before checking all five.
        SdkTestSupport.idleUntil(() -> drawer.getMenu().getItem(0).getTitle().toString().equals("HOME"));
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.fragment_home) instanceof HomeFragment);
        String[] titles = {"HOME", "MY RIDES", "TUTORIAL", "SETTINGS", "FEEDBACK"};
        for (int i = 0; i < titles.length; i++) {
            Spanned title = (Spanned) drawer.getMenu().getItem(i).getTitle();
            assertEquals(titles[i], title.toString());
            // Each drawer title carries exactly one CustomTypefaceStyleSpan over its text.
            assertEquals(1, title.getSpans(0, title.length(), CustomTypefaceStyleSpan.class).length);
        }
    }

    @Test
    public void firstStartStacksTheLoginAndTheTutorialButNotLater() {
        Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        // With neither preference set, the login, then the tutorial, then the permission request
        // are started, in that order.
        assertEquals(List.of(".activities.ConnexionActivity", ".activities.TutorielActivity",
                "android.content.pm.action.REQUEST_PERMISSIONS"), startedNames());

        returningUserMain();
        // After those preferences are written and location is granted, no further start is
        // recorded.
        assertTrue(startedNames().isEmpty());
    }

    @Test
    public void locationFixReachesTheTracker() {
        MainActivity main = returningUserMain();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(48.8606);
        fix.setLongitude(2.3376);
        // Called directly, with no provider involved, to show that the fix lands in the static
        // LocationTracker.
        main.onLocationChanged(fix);
        assertEquals(48.8606, LocationTracker.getLocation().getLatitude(), 1e-9);
        assertEquals(2.3376, LocationTracker.getLocation().getLongitude(), 1e-9);
        assertTrue(LocationTracker.isLocationOK());
    }

    @Test
    public void locationPermissionIsAskedAndLocationOffLeadsToTheSettings() {
        ApplicationProject.getInstance().getPrefManager().writeBoolean("PREFS_KEY_USER_CONNECTED", true);
        ApplicationProject.getInstance().getPrefManager().writeBoolean("PREFS_KEY_TUTO", true);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        // Request code 6 is the one MainActivity uses for this permission request.
        assertEquals(6, shadowOf(main).getLastRequestedPermission().requestCode);
        // Waits for the start-up SDK calls to be answered before the activity is paused.
        SdkTestSupport.idleUntilAnswered(backend);

        // Location turned off while the app was in the background.
        LocationManager locations = (LocationManager) main.getSystemService(android.content.Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        // Both providers are off when the activity resumes, which brings up the prompt.
        controller.pause().resume();
        AlertDialog off = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Location is off. Do you want to turn it on?", AppTestSupport.dialogMessage());
        off.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The positive button starts the system location source settings screen.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
    }

    @Test
    public void backOnHomeAsksToQuitAndYesClosesTheApp() {
        MainActivity main = returningUserMain();
        SdkTestSupport.idleUntilAnswered(backend);
        // Other keys keep their default handling (volume, ...).
        assertFalse(main.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AlertDialog quit = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Do you want to quit the app?", AppTestSupport.dialogMessage());
        quit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.isFinishing());
    }

    @Test
    public void aDialogIsNotShownTwiceWhileShowingAndShowsAgainOnceDismissed() {
        MainActivity main = returningUserMain();
        SdkTestSupport.idleUntilAnswered(backend);
        main.popUpSimpleOk("first");
        android.app.Dialog first = ShadowDialog.getLatestDialog();
        main.popUpSimpleOk("second");
        android.app.Dialog second = ShadowDialog.getLatestDialog();
        first.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        main.popUpSimpleOk("second");
        // While the "second" dialog is still showing, asking for it again opens no new dialog, so
        // the latest one is unchanged.
        assertEquals(second, ShadowDialog.getLatestDialog());

        second.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        main.popUpSimpleOk("second");
        // Once it is dismissed, the same message opens a new dialog that is showing.
        assertTrue(ShadowDialog.getLatestDialog() != second && ShadowDialog.getLatestDialog().isShowing());
        assertEquals("second", AppTestSupport.dialogMessage());
    }
}
