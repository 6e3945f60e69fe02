/*
 * Drives an osmdroid map that is kept inside a Paris bounding box, with tiles fetched from the
 * remote "osm_url" text. The map shows a user marker, station markers labelled with taxi counts,
 * and taxi markers that can be selected. initMap must run first to set up tiles, limits, centre
 * and tap handling. setUpStations adds station markers and then asks the view to load taxis.
 * setUpTaxis rebuilds the taxi markers from the taxi table hashTaxi, and removeTaxis drops the
 * entries that were not returned. updateStations counts nearby taxis on a worker thread and posts
 * marker changes to the UI thread; markers are kept in each object's additional properties under
 * MapUtils keys.
 */
package com.milerix.taxiparis.fragments.home;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.milerix.taxiparis.R;
import com.milerix.taxiparis.baseactivities.LocationActivity;
import com.milerix.taxiparis.maps.MapUtils;
import com.milerix.taxiparis.maps.infowindow.MyInfoWindowStation;
import com.milerix.taxiparis.maps.infowindow.MyInfoWindowTaxi;
import com.milerix.taxiparis.maps.location.LocationTracker;
import com.milerix.taxiparis.objects.Station;
import com.milerix.taxiparis.objects.Taxi;
import com.milerix.taxiparis.utils.APDevTextManager;
import com.milerix.taxiparis.utils.Utils;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.osmdroid.api.IMapController;
import org.osmdroid.config.Configuration;
import org.osmdroid.events.MapEventsReceiver;
import org.osmdroid.events.MapListener;
import org.osmdroid.events.ScrollEvent;
import org.osmdroid.events.ZoomEvent;
import org.osmdroid.tileprovider.MapTileProviderBasic;
import org.osmdroid.tileprovider.tilesource.XYTileSource;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.MapEventsOverlay;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.TilesOverlay;
import org.osmdroid.views.overlay.infowindow.InfoWindow;

/**
 * Receives taps on empty map area through the MapEventsOverlay that initMap adds; a single tap
 * clears any taxi selection.
 */
public class MapHomeManager implements MapEventsReceiver {

    private Context context;
    private MapView map;
    private MapHomeView view;

    private final static double ZOOM_LEVEL       = 16;
    private final static double ZOOM_LEVEL_MAX   = 18;
    private final static double ZOOM_LEVEL_MIN   = 10;
    /**
     * Threshold compared in updateStations with MapUtils.distance called with unit 'K'; a taxi
     * counts for a station only when strictly below it.
     */
    private final static double DISTANCE_POINT   = 0.25;


    /**
     * Fallback centre used by initMap when the tracked location lies outside parisBox.
     */
    private final double LAT_PARIS              = 48.853613298848224;
    private final double LNG_PARIS              = 2.3446442931890488;

    /**
     * Edges of parisBox, which limits scrolling and decides whether the user counts as being in
     * Paris.
     */
    private final double PARIS_WEST             = 1.8772728457;
    private final double PARIS_SOUTH            = 48.632157071;
    private final double PARIS_NORTH            = 49.0902111302;
    private final double PARIS_EAST             = 2.8289635195;

    private final float DISTANCE_ZOOM_USER = 200;

    /**
     * The BoundingBox arguments go in north, east, south, west order.
     */
    private final BoundingBox parisBox = new BoundingBox(PARIS_NORTH, PARIS_EAST, PARIS_SOUTH, PARIS_WEST);

    /**
     * Taxi markers currently on the map; setUpTaxis removes all of them from the overlays and
     * empties the list before drawing the new set.
     */
    private ArrayList<Marker> taxisMarker = new ArrayList<>();

    // Read by the station count thread while the UI thread updates it.
    private ConcurrentHashMap<Integer,Taxi> hashTaxi = new ConcurrentHashMap<>();

    // User marker
    private Marker markerUser;
    private FusedLocationProviderClient mFusedLocationClient;
    // Tmp taxi tapped
    private Marker markerTapped;
    /**
     * Set when a station marker is tapped; here it is only used to name the kpi event.
     */
    private Station selectedStation;
    /**
     * Id of the highlighted taxi, kept so that reDrawTaxi can highlight that taxi's new marker
     * after a refresh.
     */
    private String selectedTaxi;
    /**
     * Read for each map, once the remote texts may have come. The trailing slash lets XYTileSource
     * append the z/x/y tile path to the base URL.
     */
    private final String SERVER_OSM = APDevTextManager.stringForKey("osm_url") + "/";

    /**
     * Only stores its arguments; nothing is drawn until initMap is called.
     */
    MapHomeManager(MapView map, Context context, MapHomeView view) {
        this.map = map;
        this.context = context;
        this.view = view;
    }

    /**
     * Forwards the host's lifecycle to the MapView so that it resumes tile loading.
     */
    public void onResume() {
        map.onResume();
    }

    public void onPause() {
        map.onPause();
    }

    void onDetach() {
        map.onDetach();
    }

    void initMap() {
        // Loads osmdroid's configuration from the default shared preferences before any tile
        // provider is built.
        Configuration.getInstance().load(context, PreferenceManager.getDefaultSharedPreferences(context));
        MapTileProviderBasic tileProvider = new MapTileProviderBasic(context);
        // Zoom levels 6 to 18, 256-pixel PNG tiles, and a single base URL.
        tileProvider.setTileSource(new XYTileSource("Custom map", 6, 18, 256,".png", new String[] {SERVER_OSM}));

        TilesOverlay tilesOverlay = new TilesOverlay(tileProvider, context);
        map.getOverlays().add(tilesOverlay);
        // Sets the custom overlay as the map's tiles overlay, so the map draws tiles from
        // SERVER_OSM.
        map.getOverlayManager().setTilesOverlay(tilesOverlay);
        // Scrolling stops at parisBox, and zoom stays between 10 and 18.
        map.setScrollableAreaLimitDouble(parisBox);
        map.setMinZoomLevel(ZOOM_LEVEL_MIN);
        map.setMaxZoomLevel(ZOOM_LEVEL_MAX);
        map.setBuiltInZoomControls(false);
        map.setMultiTouchControls(true);
        map.setUseDataConnection(true);
        IMapController mapController = map.getController();
        mapController.setZoom(ZOOM_LEVEL);
        Location location = LocationTracker.getLocation();
        GeoPoint startPoint = null;
        // A user in the box is centred on their own position. For example, a user at 51.5, -0.12
        // is outside the box, so the map centres on 48.8536, 2.3446.
        if(parisBox.contains(location.getLatitude(), location.getLongitude())) {
            startPoint = new GeoPoint(location.getLatitude(), location.getLongitude());
        } else {
            startPoint = new GeoPoint(LAT_PARIS, LNG_PARIS);
        }
        mapController.setCenter(startPoint);
        // Tells the view that no taxi is selected at start.
        view.updateViewHeler(false);


        // Routes single taps and long presses on the map to singleTapConfirmedHelper and
        // longPressHelper.
        MapEventsOverlay eventOverlay = new MapEventsOverlay(this);
        map.getOverlays().add(eventOverlay);

        // Redraw the map once its first layout is done
        map.addOnFirstLayoutListener(new MapView.OnFirstLayoutListener() {
            @Override
            public void onFirstLayout(View v, int left, int top, int right, int bottom) {
                map.postInvalidate();
            }
        });
        map.addMapListener(new MapListener() {
            @Override
            public boolean onScroll(ScrollEvent event) {
                // A scroll whose x offset is beyond 10 in either direction closes info windows and
                // drops the taxi selection; offsets from -10 to 10 keep it. Returning false leaves
                // the event to other listeners.
                if (event.getX() < -10 || 10 < event.getX()) {
                    removeInfoTaxiSelected();
                }
                return false;
            }

            @Override
            public boolean onZoom(ZoomEvent event) {
                return false;
            }
        });
    }

    /**
     * True only when the last tracked location lies inside parisBox.
     */
    private boolean isUserInParis() {
        boolean retour = false;
        Location location = LocationTracker.getLocation();
        if(parisBox.contains(location.getLatitude(), location.getLongitude())) {
            retour = true;
        }
        return retour;
    }

    /**
     * GPS button handler: it re-centres the map, or asks the view to tell the user that they are
     * outside Paris.
     */
    void onClickGPSCenter() {
        if (isUserInParis()) {
            centerMapOnUser();
        } else {
            view.showUserNotInParis();
        }
    }

    /**
     * Moves the camera only while the host LocationActivity is connected or connecting. The user
     * marker is refreshed whenever the user is in Paris, and nothing happens outside Paris.
     */
    void centerMapOnUser() {
        final double lat;
        final double lng;
        if (isUserInParis()) {
            if (((LocationActivity) context).connected || ((LocationActivity) context).isConnecting) {
                lat = LocationTracker.getLocation().getLatitude();
                lng = LocationTracker.getLocation().getLongitude();
                map.getController().setZoom(ZOOM_LEVEL);
                map.getController().setCenter(new GeoPoint(lat, lng));
            }
            updateUserPosition();
        }
    }

    /**
     * The first call creates the user marker, adds it to the overlays and centres on it if it is
     * inside parisBox. Later calls only move the marker.
     */
    void updateUserPosition() {
        final LatLng pos;
        pos = new LatLng(LocationTracker.getLocation().getLatitude(), LocationTracker.getLocation().getLongitude());
        if(markerUser == null) {
            markerUser = new Marker(map);
            markerUser.setPosition(new GeoPoint(pos.latitude, pos.longitude));
            markerUser.setIcon(ContextCompat.getDrawable(context, R.drawable.icon_user));
            // Returning true consumes taps on the user marker, so no info window opens.
            markerUser.setOnMarkerClickListener(new Marker.OnMarkerClickListener() {
                @Override
                public boolean onMarkerClick(Marker marker, MapView mapView) {
                    return true;
                }
            });
            map.getOverlays().add(markerUser);
            if(parisBox.contains(pos.latitude, pos.longitude)) {
                IMapController mapController = map.getController();
                mapController.setZoom(ZOOM_LEVEL);
                mapController.setCenter(new GeoPoint(pos.latitude, pos.longitude));
            }
        } else {
            markerUser.setPosition(new GeoPoint(pos.latitude, pos.longitude));
        }
    }

    /**
     * Expects initMap to have run. Stations that already carry a marker under MARKER_KEY are
     * skipped, so calling again with the same objects adds only the new ones. Once the markers
     * exist, the view is asked to load taxis.
     */
    void setUpStations(ArrayList<Station> stations) {
        // An answer that comes after the user has left the map (its view detached) is dropped.
        if (!map.isAttachedToWindow()) {
            return;
        }
        for(final Station station : stations) {
            Map<String, Object> dico = station.getAdditionalProperties();
            if(dico.get(MapUtils.MARKER_KEY) == null) {
                final Marker marker = new Marker(map);
                marker.setPosition(new GeoPoint(station.getLatDouble(), station.getLngDouble()));
                BitmapDrawable drawable;
                // Without a TAXIS_KEY list the label is "0"; otherwise it is the size of that
                // list, for example "3" for three nearby taxis.
                if(dico.get(MapUtils.TAXIS_KEY) == null) {
                    drawable = new BitmapDrawable(context.getResources(), getGeneratedBitmap("0", !station.getPhone().equals("")));
                } else {
                    String numberTaxisStr = String.valueOf(((List<?>) dico.get(MapUtils.TAXIS_KEY)).size());
                    drawable = new BitmapDrawable(context.getResources(), getGeneratedBitmap(numberTaxisStr, !station.getPhone().equals("")));
                }
                marker.setIcon(drawable);
                marker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM);
                marker.setOnMarkerClickListener(new Marker.OnMarkerClickListener() {
                    @Override
                    public boolean onMarkerClick(Marker marker, MapView mapView) {
                        // Tapping a station drops any taxi highlight: its icon is reset, its
                        // marker is re-added at the end of the overlays, and the view is told that
                        // no taxi is selected.
                        MapHomeManager.this.selectedStation = station;
                        Utils.kpi("event_map_station_" + MapHomeManager.this.selectedStation.getId());
                        if(markerTapped != null) {
                            markerTapped.setIcon(context.getResources().getDrawable(R.drawable.btn_taxi_off));
                            mapView.getOverlays().remove(markerTapped);
                            mapView.getOverlays().add(markerTapped);
                            mapView.postInvalidate();
                            markerTapped = null;
                            view.updateViewHeler(false);
                        }
                        // Centres on the station and opens its info window. Returning true stops
                        // the default marker handling.
                        map.getController().setCenter(new GeoPoint(marker.getPosition().getLatitude(), marker.getPosition().getLongitude()));
                        marker.showInfoWindow();
                        return true;
                    }
                });
                marker.setInfoWindow(new MyInfoWindowStation(R.layout.info_window_station, map, (Activity) context, station));
                map.getOverlays().add(marker);
                // Storing the marker marks the station as drawn for later calls and for
                // updateStations.
                dico.put(MapUtils.MARKER_KEY, marker);
            }
        }
        // Walks backwards so that stations.remove(i) never shifts entries that have not been
        // checked yet.
        for(int i = stations.size()-1; i >= 0; i--) {
            Station station = stations.get(i);
            // A station whose coordinates are both 0 is treated as having no position: its marker
            // is removed from the map and the station is removed from the caller's list.
            if(station.getLatDouble() == 0 && station.getLngDouble() == 0) {
                if(station.getAdditionalProperties().get(MapUtils.MARKER_KEY) != null) {
                    map.getOverlays().remove(station.getAdditionalProperties().get(MapUtils.MARKER_KEY));
                }
                stations.remove(i);
            }
        }
        map.postInvalidate();
        view.loadTaxis();
    }

    /**
     * For example, ("0", true) gives the phone pin, while ("2", true) and ("0", false) give a
     * plain count marker.
     */
    private Bitmap getGeneratedBitmap(String text, boolean hasPhone) {
        // The phone pin is for a station to call because it has no taxi, as in its info window.
        return MapUtils.createMarkerWithNumber(context, text, hasPhone && text.equals("0"));
    }

    /**
     * Tapping empty map clears the taxi selection. Returning false lets other overlays see the tap
     * too.
     */
    @Override
    public boolean singleTapConfirmedHelper(GeoPoint p) {
        removeInfoTaxiSelected();
        return false;
    }

    /**
     * Closes every info window on the map, station windows included. The view update, icon reset
     * and selection clearing happen only while a taxi marker is highlighted.
     */
    public void removeInfoTaxiSelected() {
        InfoWindow.closeAllInfoWindowsOn(map);
        if(markerTapped != null) {
            view.updateViewHeler(false);
            try {
                selectedTaxi = null;
                markerTapped.setIcon(context.getResources().getDrawable(R.drawable.btn_taxi_off));
                markerTapped = null;
                map.postInvalidate();
            } catch(Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Null until updateUserPosition has created the user marker.
     */
    public LatLng getLastKnownPosition() {
        LatLng result = null;
        if(markerUser != null) {
            result = new LatLng(markerUser.getPosition().getLatitude(), markerUser.getPosition().getLongitude());
        }
        return result;
    }

    /**
     * Returns an empty list if the map is detached, and draws nothing. Otherwise every old taxi
     * marker is removed and the taxis are keyed by hashCode; taxis without both coordinates are
     * skipped. The returned keys are the ones that removeTaxis should keep.
     */
    public ArrayList<Integer> setUpTaxis(ArrayList<Taxi> taxis) {
        if (!map.isAttachedToWindow()) {
            return new ArrayList<>();
        }
        for (Marker m : taxisMarker) {
            map.getOverlays().remove(m);
        }
        taxisMarker.clear();
        ArrayList<Integer> hashTaxis = new ArrayList<>();
        for (Taxi t : taxis) {
            if (t.getLat() != null && t.getLng() != null) {
                int hash = t.hashCode();
                // A new key stores the incoming Taxi object flagged CHANGED. For a known key, the
                // stored object keeps its identity, and only its coordinates are updated and
                // flagged when they differ.
                if(hashTaxi.get(hash) == null) {
                    hashTaxi.put(hash, t);
                    hashTaxi.get(hash).getAdditionalProperties().put(MapUtils.CHANGED_KEY, true);
                } else {
                    if (hashTaxi.get(hash).getLat().doubleValue() != t.getLat().doubleValue()
                            || hashTaxi.get(hash).getLng().doubleValue() != t.getLng().doubleValue()) {
                        hashTaxi.get(hash).setLat(t.getLat());
                        hashTaxi.get(hash).setLng(t.getLng());
                        hashTaxi.get(hash).getAdditionalProperties().put(MapUtils.CHANGED_KEY, true);
                    }
                }
                hashTaxis.add(hash);
                // The marker is drawn from the stored object, so it carries the stored object's
                // additional properties rather than the incoming one's.
                reDrawTaxi(hashTaxi.get(hash));
            }
        }
        return hashTaxis;
    }

    /**
     * Drops from hashTaxi every key that is not in hashTaxis. Before removal, its marker reference
     * is cleared and CHANGED is set to false; the marker itself is not removed from the overlays
     * here.
     */
    public void removeTaxis(ArrayList<Integer> hashTaxis) {
        ArrayList<Integer> keysToRemove = new ArrayList<>();
        for (Map.Entry<Integer, Taxi> t : this.hashTaxi.entrySet()) {
            if (!hashTaxis.contains(t.getKey())) {
                keysToRemove.add(t.getKey());
            }
        }
        for (int i : keysToRemove) {
            if (hashTaxi.get(i).getAdditionalProperties().get(MapUtils.MARKER_KEY) != null) {
                hashTaxi.get(i).getAdditionalProperties().put(MapUtils.CHANGED_KEY, false);
                hashTaxi.get(i).getAdditionalProperties().put(MapUtils.MARKER_KEY, null);
            }
            this.hashTaxi.remove(i);
        }
    }

    /**
     * Builds a new off-state marker with an info window for the taxi and records it both in
     * taxisMarker and in the taxi's MARKER_KEY.
     */
    private void reDrawTaxi(final Taxi taxi) {
        final Marker marker = new Marker(map);
        marker.setPosition(new GeoPoint(taxi.getLat(), taxi.getLng()));
        marker.setIcon(context.getResources().getDrawable(R.drawable.btn_taxi_off));
        marker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM);
        marker.setInfoWindow(new MyInfoWindowTaxi(R.layout.info_window_taxi, map, (Activity)context, taxi));
        marker.setOnMarkerClickListener(new Marker.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker, MapView mapView) {
                // Selecting a taxi closes the other info windows, tells the view a taxi is
                // selected, and resets the previously tapped marker's icon; an exception during
                // that reset is printed and ignored.
                InfoWindow.closeAllInfoWindowsOn(map);
                view.updateViewHeler(true);
                if(markerTapped != null) {
                    try {
                        markerTapped.setIcon(context.getResources().getDrawable(R.drawable.btn_taxi_off));
                    } catch(Exception ex) {
                        ex.printStackTrace();
                    }
                }
                markerTapped = marker;
                markerTapped.setIcon(context.getResources().getDrawable(R.drawable.btn_taxi_on));
                markerTapped.showInfoWindow();
                // Removing and re-adding the marker puts it last in the overlay list, so it is
                // drawn above the others.
                mapView.getOverlays().remove(markerTapped);
                mapView.getOverlays().add(markerTapped);
                // Recording the id lets reDrawTaxi restore this highlight when the markers are
                // rebuilt.
                selectedTaxi = taxi.getIdTaxi();
                map.getController().setCenter(new GeoPoint(marker.getPosition().getLatitude(), marker.getPosition().getLongitude()));
                marker.showInfoWindow();

                return true;
            }
        });
        map.getOverlays().add(marker);
        taxisMarker.add(marker);
        taxi.getAdditionalProperties().put(MapUtils.MARKER_KEY, marker);
        // Each refresh draws every taxi again: the selected taxi keeps its selected marker.
        if (markerTapped != null && taxi.getIdTaxi() != null && taxi.getIdTaxi().equals(selectedTaxi)) {
            markerTapped = marker;
            marker.setIcon(context.getResources().getDrawable(R.drawable.btn_taxi_on));
        }
        map.postInvalidate();
    }

    /**
     * On a worker thread, reads hashTaxi and writes each station's TAXIS_KEY list of taxis closer
     * than DISTANCE_POINT. When the count differs from the station's stored count and the station
     * has a marker, its icon is redrawn on the UI thread. A final UI pass then moves the taxi
     * markers that are flagged CHANGED.
     */
    public void updateStations(final ArrayList<Station> arrayStations) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final HashMap<Integer, Taxi> hashTaxis = new HashMap<>();
                for (int i = 0; i < arrayStations.size(); i++) {
                    Station station = arrayStations.get(i);
                    ArrayList<Taxi> taxis = new ArrayList<>();
                    int nbTaxis = 0;
                    for (Map.Entry<Integer, Taxi> t : hashTaxi.entrySet()) {
                        Taxi taxi = t.getValue();
                        if (MapUtils.distance(station.getLatDouble(), station.getLngDouble(), taxi.getLat(), taxi.getLng(), 'K') < DISTANCE_POINT) {
                            taxis.add(taxi);
                            hashTaxis.put(t.getKey(), taxi);
                            nbTaxis++;
                        }
                    }
                    station.getAdditionalProperties().put(MapUtils.TAXIS_KEY, taxis);
                    if (station.getAdditionalProperties().get(MapUtils.MARKER_KEY) != null && station.getNbTaxi() != nbTaxis
                            && context != null && !((Activity) context).isFinishing()) {
                        // The UI task finds the station again by index, so arrayStations must keep
                        // its order until that task runs.
                        final int stationIndex = i;
                        final int taxiCount = nbTaxis;
                        ((Activity)context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                final Station station = arrayStations.get(stationIndex);
                                // The new count is stored on the UI thread, so until it runs, a
                                // later pass may post the same change again.
                                station.setNbTaxi(taxiCount);
                                BitmapDrawable drawable = new BitmapDrawable(context.getResources(), getGeneratedBitmap(taxiCount + "", !station.getPhone().equals("")));
                                Marker m = (Marker) station.getAdditionalProperties().get(MapUtils.MARKER_KEY);
                                m.setIcon(drawable);
                                // The updated station marker is re-added last, so it draws on top.
                                map.getOverlays().remove(station.getAdditionalProperties().get(MapUtils.MARKER_KEY));
                                map.getOverlays().add(m);
                                map.postInvalidate();
                            }
                        });
                    }
                }
                // Skips the taxi pass once the activity is finishing or the context is missing.
                if (context == null || ((Activity) context).isFinishing()) {
                    return;
                }
                ((Activity)context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ArrayList<String> idsTaxis = new ArrayList<>();
                        ArrayList<String> oidsTaxis = new ArrayList<>();
                        ArrayList<String> hashs = new ArrayList<>();
                        ArrayList<LatLng> positions = new ArrayList<>();
                        // Duplicate ids, od ids, hashes and positions are only logged; they do not
                        // change which markers are moved.
                        for (Map.Entry<Integer, Taxi> t : hashTaxi.entrySet()) {
                            boolean found = false;
                            Taxi taxi = t.getValue();
                            if(idsTaxis.contains(taxi.getIdTaxi())) {
                                Log.d("DEV", "Contains id " + taxi.getIdTaxi());
                            } else {
                                idsTaxis.add(taxi.getIdTaxi());
                            }
                            if(oidsTaxis.contains(taxi.getOdId())) {
                                Log.d("DEV", "Contains oid " + taxi.getOdId() + " " + taxi.getIdTaxi());
                            } else {
                                oidsTaxis.add(taxi.getOdId());
                            }
                            if(hashs.contains("" + taxi.hashCode())) {
                                Log.d("DEV", "Contains hash " + taxi.hashCode());
                            } else {
                                hashs.add("" + taxi.hashCode());
                            }
                            for(int i = 0; i < positions.size(); i++) {
                                if(positions.get(i).latitude == taxi.getLat() && positions.get(i).longitude == taxi.getLng()) {
                                    Log.d("DEV", "Contains position " + positions.get(i).latitude + " " + positions.get(i).longitude);
                                    found = true;
                                }
                            }
                            if(found == false) {
                                positions.add(new LatLng(taxi.getLat(), taxi.getLng()));
                            }
                            // Taxis without a marker, or not flagged by setUpTaxis, are left where
                            // they are.
                            if (taxi.getAdditionalProperties().get(MapUtils.MARKER_KEY) == null || !(boolean) taxi.getAdditionalProperties().get(MapUtils.CHANGED_KEY)) {
                                continue;
                            }
                            Marker m = (Marker) taxi.getAdditionalProperties().get(MapUtils.MARKER_KEY);
                            m.setPosition(new GeoPoint(taxi.getLat(), taxi.getLng()));
                            map.getOverlays().remove(taxi.getAdditionalProperties().get(MapUtils.MARKER_KEY));
                            map.getOverlays().add((Marker) taxi.getAdditionalProperties().get(MapUtils.MARKER_KEY));
                            map.postInvalidate();
                            // Clearing the flag means the next pass skips this taxi until
                            // setUpTaxis flags it again.
                            taxi.getAdditionalProperties().put(MapUtils.CHANGED_KEY, false);
                        }
                    }
                });
                return;
            }
        }).start();
    }

    /**
     * Returns an id only while a taxi marker is highlighted; otherwise returns null.
     */
    String getIdTaxiSelected() {
        if(markerTapped != null && selectedTaxi != null) {
            return selectedTaxi;
        } else {
            return null;
        }
    }

    /**
     * Long presses are ignored and passed on to other overlays.
     */
    @Override
    public boolean longPressHelper(GeoPoint p) {
        return false;
    }
}
