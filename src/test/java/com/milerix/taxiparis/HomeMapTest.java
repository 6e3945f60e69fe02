/*
 * Checks what the main screen's map shows a returning user: station and taxi markers from the
 * backend replacement, a taxi filter saved through the filter screen, the actions behind a
 * station's info window and a selected taxi kept across refreshes. Before each test, setUp starts
 * the app and logs the user in at a fixed fix, then advances the main clock so posted map work
 * runs. Markers are told apart by their info window class and found by position, and taps go
 * straight to each marker's click listener. Expected ids and counts come from the backend's JSON
 * data files.
 */
package com.milerix.taxiparis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.milerix.SdkTestSupport;
import com.milerix.taxiparis.activities.FiltresActivity;
import com.milerix.taxiparis.activities.HelerTaxiActivity;
import com.milerix.taxiparis.activities.MainActivity;
import com.milerix.taxiparis.fragments.ListeTaxiFragment;
import com.milerix.taxiparis.maps.infowindow.MyInfoWindowStation;
import com.milerix.taxiparis.maps.infowindow.MyInfoWindowTaxi;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class HomeMapTest {

    /**
     * The user's fix; the backend's near list and the map's taxi requests are centred on it.
     */
    private static final double LAT = 48.8566;
    private static final double LNG = 2.3522;

    private Backend backend;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        backend = AppTestSupport.startApp();
        main = AppTestSupport.returningUser(backend, LAT, LNG).get();
        // Runs main-looper tasks due within the next 500 ms, so work the first fix posted with a
        // delay has run before a test reads the map.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    @After
    public void tearDown() {
        SdkTestSupport.finish(backend);
    }

    /**
     * A new fix followed by the same 500 ms of main-looper time, so the map refresh it triggers
     * has run.
     */
    private void fix(double lat, double lng) {
        AppTestSupport.fix(backend, main, lat, lng);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private MapView map() {
        return (MapView) main.findViewById(R.id.map);
    }

    /**
     * Station and taxi markers carry different info window classes, which is how one kind is
     * picked out of the map's overlays.
     */
    private List<Marker> markers(Class<?> infoWindow) {
        List<Marker> found = new ArrayList<>();
        for (Object overlay : map().getOverlays()) {
            if (overlay instanceof Marker && infoWindow.isInstance(((Marker) overlay).getInfoWindow())) {
                found.add((Marker) overlay);
            }
        }
        return found;
    }

    private Marker markerAt(Class<?> infoWindow, JsonNode place) {
        for (Marker marker : markers(infoWindow)) {
            // Positions are compared within 1e-7 degrees since they pass through double
            // arithmetic; if none matches, the test fails naming the place looked for.
            if (Math.abs(marker.getPosition().getLatitude() - place.get("lat").asDouble()) < 1e-7
                    && Math.abs(marker.getPosition().getLongitude() - place.get("lng").asDouble()) < 1e-7) {
                return marker;
            }
        }
        throw new AssertionError("no marker at " + place);
    }

    /** A tap on the marker, as the map hands it to the marker's listener. */
    private void tap(Marker marker) {
        try {
            // The listener field is private, so it is read by reflection and called as the map
            // would call it on a tap, skipping hit testing on the map view.
            Field listener = Marker.class.getDeclaredField("mOnMarkerClickListener");
            listener.setAccessible(true);
            ((Marker.OnMarkerClickListener) listener.get(marker)).onMarkerClick(marker, map());
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private JsonNode data(String file, String key, String id) throws Exception {
        // Fixture records as the backend loads them; the first whose key field matches the id as
        // text is returned.
        for (JsonNode item : Backend.data(file)) {
            if (item.get(key).asText().equals(id)) {
                return item;
            }
        }
        throw new AssertionError(id);
    }

    private int resId(Marker marker) {
        // Robolectric records which drawable resource an icon was created from, which tells a
        // selected taxi icon from a plain one.
        return shadowOf(marker.getIcon()).getCreatedFromResId();
    }

    @Test
    public void stationsAndTaxisAppearAsMarkersAndMovedTaxisMove() throws Exception {
        assertEquals(9, markers(MyInfoWindowStation.class).size());
        int near = backend.app.near(LAT, LNG, Backend.JSON.createObjectNode()).size();
        // More than five taxis are near, but not all of them, so the marker count below shows the
        // map draws the near list rather than every taxi.
        assertTrue(near > 5 && near < backend.app.taxis.size());
        assertEquals(near, markers(MyInfoWindowTaxi.class).size());
        // The latest taxi request was centred on the fix: its lat query parameter equals LAT as
        // text, "48.8566".
        assertEquals(LAT + "", backend.calls("GET", "/v2/taxis/").get(backend.calls("GET", "/v2/taxis/").size() - 1).query.get("lat"));

        ObjectNode t101 = (ObjectNode) backend.app.taxis.get(0);
        // Moving the first backend taxi and sending a fresh fix makes the map request taxis again;
        // a marker at the new position with an unchanged count shows the marker moved rather than
        // a new one being added.
        t101.put("lat", 48.8580).put("lng", 2.3550);
        fix(LAT, LNG);
        assertNotNull(markerAt(MyInfoWindowTaxi.class, t101));
        assertEquals(near, markers(MyInfoWindowTaxi.class).size());
    }

    @Test
    public void filterSavedOnTheFilterScreenNarrowsTheTaxisAndCloseLeavesThem() throws Exception {
        shadowOf(main).clickMenuItem(R.id.rechercher);
        // Peeking keeps the request for receiveResult below, while follow drains the
        // started-activity record to build the filter screen.
        Intent opened = shadowOf(main).peekNextStartedActivityForResult().intent;
        FiltresActivity filters = AppTestSupport.follow(FiltresActivity.class);
        // The filter options come from the backend, so its answers are awaited before any switch
        // is looked up.
        SdkTestSupport.idleUntilAnswered(backend);
        switchOf(filters, "Wi-Fi").setChecked(true);
        filters.findViewById(R.id.text_filtres_rechercher).performClick();
        assertTrue(filters.isFinishing());
        String saved = ApplicationProject.getInstance().getPrefManager().readString("PREFS_KEY_FILTRES", "");
        assertTrue(saved, saved.contains("\"wifi\":true"));

        // Handing RESULT_OK back, as the system would after the filter screen finishes, makes the
        // main screen reload taxis with the saved filter.
        shadowOf(main).receiveResult(opened, Activity.RESULT_OK, null);
        SdkTestSupport.idleUntilAnswered(backend);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // The backend's near list under the saved filter gives the expected count: above zero but
        // below the unfiltered count, so the filter visibly removes markers.
        int withWifi = backend.app.near(LAT, LNG, Backend.JSON.readTree(saved)).size();
        assertTrue(withWifi > 0 && withWifi < backend.app.near(LAT, LNG, Backend.JSON.createObjectNode()).size());
        assertEquals(withWifi, markers(MyInfoWindowTaxi.class).size());

        // A fresh filter screen shows the saved state; toggling air conditioning and then closing
        // leaves the saved JSON unchanged.
        FiltresActivity again = Robolectric.buildActivity(FiltresActivity.class).setup().get();
        SdkTestSupport.idleUntilAnswered(backend);
        assertTrue(switchOf(again, "Wi-Fi").isChecked());
        switchOf(again, "Air conditioning").setChecked(true);
        again.findViewById(R.id.image_filtres_fermer).performClick();
        assertEquals(saved, ApplicationProject.getInstance().getPrefManager().readString("PREFS_KEY_FILTRES", ""));

        // Offline, the filter list does not come: a search keeps the seat count alone.
        AppTestSupport.offline();
        // With no active network the options list never arrives, so searching saves only a seat
        // count of one.
        FiltresActivity early = Robolectric.buildActivity(FiltresActivity.class).setup().get();
        early.findViewById(R.id.text_filtres_rechercher).performClick();
        assertTrue(early.isFinishing());
        assertEquals("{\"nb_seats\":1}", ApplicationProject.getInstance().getPrefManager().readString("PREFS_KEY_FILTRES", ""));
    }

    private static SwitchCompat switchOf(Activity filters, String label) {
        // Each option row pairs a label with a switch; the row whose label matches is returned,
        // and a missing label fails the test.
        ViewGroup options = (ViewGroup) filters.findViewById(R.id.layout_filtres_conteneur_options);
        for (int i = 0; i < options.getChildCount(); i++) {
            View row = options.getChildAt(i);
            TextView text = (TextView) row.findViewById(R.id.text_filtres_option);
            if (text != null && text.getText().toString().equals(label)) {
                return (SwitchCompat) row.findViewById(R.id.switch_filtres_option);
            }
        }
        throw new AssertionError("no option " + label);
    }

    @Test
    public void stationActionOpensItsTaxiListOrTheCallDialog() throws Exception {
        Marker station = markerAt(MyInfoWindowStation.class, data("stations.json", "id", "1"));
        View window = station.getInfoWindow().getView();
        // The station counts its taxis on a background thread once the taxis near the user arrive.
        SdkTestSupport.idleUntil(() -> {
            // The tap is repeated on every poll, and the wait ends once the window shows three
            // taxis.
            tap(station);
            return "3".equals(((TextView) window.findViewById(R.id.text_info_windows_station_nb_taxi)).getText().toString());
        });
        window.performClick();
        // Clicking the window opens the station's taxi list; 300 ms of main-looper time lets the
        // fragment change run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(main.fragment instanceof ListeTaxiFragment);
        ListView list = (ListView) main.findViewById(R.id.listview_liste_taxi);
        java.util.Set<String> ids = new java.util.TreeSet<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            ids.add(((com.milerix.taxiparis.objects.Taxi) list.getAdapter().getItem(i)).getIdTaxi());
            // Each row's view is also built, so every row binds without error beyond the ids
            // checked.
            list.getAdapter().getView(i, null, list);
        }
        assertEquals(java.util.Set.of("T101", "T102", "T107"), ids);
        // A taxi standing on a station's own point is 0 km away, also where rounding puts the
        // cosine sum just above 1 (this latitude).
        assertEquals(0.0, com.milerix.taxiparis.maps.MapUtils.distance(48.8641, 2.351, 48.8641, 2.351, 'K'), 1e-3);
        View row = list.getAdapter().getView(0, null, list);
        // The first row's hail button starts the hail screen with that taxi's id in EXTRA_ID.
        row.findViewById(R.id.text_item_taxi_heler).performClick();
        Intent hail = AppTestSupport.startedIntents().get(0);
        assertEquals(HelerTaxiActivity.class.getName(), hail.getComponent().getClassName());
        assertEquals(((com.milerix.taxiparis.objects.Taxi) list.getAdapter().getItem(0)).getIdTaxi(),
                hail.getStringExtra("com.milerix.taxiparis.EXTRA_ID"));

        main.popback();
        // After popback leaves the list, pending backend answers are awaited before the map is
        // read again.
        SdkTestSupport.idleUntilAnswered(backend);
        Marker invalides = markerAt(MyInfoWindowStation.class, data("stations.json", "id", "9"));
        tap(invalides);
        // The station learns its taxis (none here) once the taxis near the user are counted.
        SdkTestSupport.idleUntil(() -> {
            invalides.getInfoWindow().getView().performClick();
            // The window is clicked on every poll until an AlertDialog is showing.
            return ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing();
        });
        assertEquals("0145550000", AppTestSupport.dialogMessage());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The positive button starts an activity whose intent data is tel: followed by the shown
        // number.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("tel:0145550000", AppTestSupport.startedIntents().get(0).getDataString());
    }

    @Test
    public void selectedTaxiStaysSelectedAcrossRefreshesAndHailingOpensTheHailScreenWithItsId() throws Exception {
        // Tapping T106 selects it, and the home button's label turns to hailing this taxi.
        tap(markerAt(MyInfoWindowTaxi.class, data("taxis.json", "id_taxi", "T106")));
        assertEquals("Hail\nthis taxi", ((TextView) main.findViewById(R.id.text_home_heler)).getText().toString());

        // A fix moved by 0.0001 degrees of latitude causes a refresh that redraws the taxi
        // markers.
        fix(LAT + 0.0001, LNG);
        Marker selected = markerAt(MyInfoWindowTaxi.class, data("taxis.json", "id_taxi", "T106"));
        // After the refresh, T106 keeps the selected icon while T101 does not.
        assertEquals(R.drawable.btn_taxi_on, resId(selected));
        assertFalse(resId(markerAt(MyInfoWindowTaxi.class, data("taxis.json", "id_taxi", "T101"))) == R.drawable.btn_taxi_on);

        // Hailing now starts the hail screen carrying the selected taxi's id.
        main.findViewById(R.id.layout_home_heler).performClick();
        Intent hail = AppTestSupport.startedIntents().get(0);
        assertEquals(HelerTaxiActivity.class.getName(), hail.getComponent().getClassName());
        assertEquals("T106", hail.getStringExtra("com.milerix.taxiparis.EXTRA_ID"));
    }
}
