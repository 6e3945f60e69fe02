/*
 * Shows an accepted ride while the taxi drives to the customer: an osmdroid map with the user's
 * marker and a moving taxi marker, the operator's details, the pickup address read from
 * preferences, and buttons to confirm arrival or cancel. update() stores the latest Commande,
 * keeps its taxi as newTaxi and restarts a one-second handler loop. Each tick, that loop copies
 * newTaxi's coordinates into the taxi it first took from the order and moves the marker kept in
 * that taxi's additional properties. majWithCommande() refills the text views on update, resume
 * and selection. It stops early while the order's taxi or the views are missing.
 */
package com.milerix.taxiparis.fragments.commande;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.milerix.taxiparis.ApplicationProject;
import com.milerix.taxiparis.R;
import com.milerix.taxiparis.activities.CommandeActivity;
import com.milerix.taxiparis.baseactivities.BaseActivity;
import com.milerix.taxiparis.baseactivities.OriginalActivity;
import com.milerix.taxiparis.fragments.BaseFragment;
import com.milerix.taxiparis.maps.MapUtils;
import com.milerix.taxiparis.maps.infowindow.MyInfoWindowTaxi;
import com.milerix.taxiparis.maps.location.LocationTracker;
import com.milerix.taxiparis.network.Requests;
import com.milerix.taxiparis.objects.Commande;
import com.milerix.taxiparis.objects.Taxi;
import com.milerix.taxiparis.utils.APDevTextManager;
import com.milerix.taxiparis.utils.APLog;
import com.milerix.taxiparis.utils.C;
import com.milerix.taxiparis.utils.PrefsManager;
import com.milerix.taxiparis.utils.Utils;
import com.google.android.gms.maps.model.LatLng;

import org.osmdroid.api.IMapController;
import org.osmdroid.config.Configuration;
import org.osmdroid.events.MapEventsReceiver;
import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.util.MapTileIndex;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.MapEventsOverlay;
import org.osmdroid.views.overlay.Marker;

/**
 * Implements MapEventsReceiver so that the events overlay added in initMap can report taps and
 * long presses; both helpers return false, so neither event is consumed.
 */
public class TaxiEnRouteFragment extends BaseFragment implements MapEventsReceiver {

    public static String TAG = "com.milerix.taxiparis.fragments.commande.TaxiEnRouteFragment";
    private MapView mMap;
    private TextView textAdresseTitre;
    private TextView textAdresseDesc;
    public ImageView imageTaxi;
    public ImageView imageStar1, imageStar2, imageStar3, imageStar4, imageStar5;
    public TextView textTitre, textDesc;
    public TextView textHeler;

    public LinearLayout layoutStar;
    public LinearLayout layoutOptions;
    private TextView textVueTitre;
    private TextView textVueSousTitre;
    private TextView textTaxiArrive;
    private TextView textAnnuler;
    /**
     * Latest order passed to update(); null until then, so a resume or selection before the first
     * update only refreshes the address.
     */
    private Commande commande;
    /**
     * The no-argument Handler binds to the looper of the thread that constructs the fragment, so
     * the runnable runs on that thread.
     */
    private Handler handlerApproche = new Handler();
    private static final int DELAY = 1000;
    /**
     * taxi is the object drawn on the map: it is taken once from the order and then only updated
     * in place, because its additional properties hold the marker. newTaxi is whatever the latest
     * update() delivered.
     */
    private Taxi taxi, newTaxi;
    /**
     * True while the one-time zoom to the box around the user is still to do: set once the first
     * taxi marker is drawn, cleared once the map has zoomed, so the user can then move the map.
     */
    boolean zoomToUserPending = false;
    /**
     * Always reposts itself, even while commande is null, so the loop runs until its callbacks are
     * removed (onDestroy). Only update() starts it.
     */
    private Runnable runnable = new Runnable() {
        public void run() {
            if(commande != null)
            {
                // The order's taxi is adopted only once both the map and that taxi exist;
                // otherwise the next tick tries again.
                if(taxi == null ){
                    if(mMap != null && commande.getTaxi() != null){
                        taxi = commande.getTaxi();
                        // Flagged as changed so that the block below places the new marker on this
                        // same tick.
                        taxi.getAdditionalProperties().put(MapUtils.CHANGED_KEY, true);
                        // Must run before that block, because it stores the marker under
                        // MARKER_KEY, which the block casts and moves.
                        reDrawTaxi();
                        zoomToUserPending = true;
                    }

                }
                else{

                    // Coordinates are compared by value. Right after adoption, taxi and newTaxi
                    // come from the same order, so nothing is flagged. If a later update brings
                    // lat 48.851 while taxi holds 48.85, both coordinates are copied and the flag
                    // is set.
                    if(newTaxi != null && (newTaxi.getLat().doubleValue() != taxi.getLat().doubleValue() || newTaxi.getLng().doubleValue() != taxi.getLng().doubleValue())){

                        taxi.setLat(newTaxi.getLat());
                        taxi.setLng(newTaxi.getLng());
                        taxi.getAdditionalProperties().put(MapUtils.CHANGED_KEY, true);

                    }

                }

                if( taxi != null ){
                    if((Boolean) taxi.getAdditionalProperties().get(MapUtils.CHANGED_KEY)){


                        ((Marker) taxi.getAdditionalProperties().get(MapUtils.MARKER_KEY)).setPosition(new GeoPoint(taxi.getLat(), taxi.getLng()));
                        // Removing and re-adding the marker puts it at the end of the overlay
                        // list, which osmdroid draws last; invalidate then forces the redraw.
                        mMap.getOverlays().remove(taxi.getAdditionalProperties().get(MapUtils.MARKER_KEY));
                        mMap.getOverlays().add((Marker) taxi.getAdditionalProperties().get(MapUtils.MARKER_KEY));
                        mMap.invalidate();
                        // Clearing the flag keeps a stationary taxi from being redrawn every
                        // second.
                        taxi.getAdditionalProperties().put(MapUtils.CHANGED_KEY, false);
                    }
                    if(taxi.getLat() != null){
                        if(zoomToUserPending){
                            // The box is centred on the user's current location, not on the taxi,
                            // with 250 and 250 as the distance arguments; this zoom happens once
                            // per adoption.
                            BoundingBox bounds = MapUtils.boundsWithCenterAndLatLngDistance(new LatLng( LocationTracker.getLocation().getLatitude(),LocationTracker.getLocation().getLongitude()),250,250);
                            if (mMap != null) {
                                mMap.zoomToBoundingBox(bounds, true);
                            }
                            zoomToUserPending = false;
                        }
                    }
                }
            }

            // Reposted on every tick, whatever the state, so the check repeats each DELAY of 1000
            // ms.
            handlerApproche.postDelayed(this, DELAY);
        }
    };


    /**
     * Stores the position in the arguments under C.EXTRA_position; this class itself never reads
     * it back.
     */
    public static final TaxiEnRouteFragment newInstance(int position) {
        TaxiEnRouteFragment fragment = new TaxiEnRouteFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(C.EXTRA_position, position);
        fragment.setArguments(bundle);
        return fragment;
    }

    public interface TaxiEnRouteListener extends CallbackFragment {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept, so the setup runs only once. initView must precede initAPText
        // and the listeners because it finds the views they use, and initMap needs mMap. On later
        // calls the kept view is detached from its old parent so it can be returned for the new
        // container.
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_taxi_en_route, container, false);
            mMap = view.findViewById(R.id.map);
            initView();
            initAPText();
            initContent();
            gestionListener();
            initMap();
        } else if (view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        /* KPI */Utils.kpi("view_taxionroad");
        return view;
    }

    /**
     * Refreshes the texts from the current order each time the fragment comes back.
     */
    public void onResume() {
        majWithCommande();
        super.onResume();
    }

    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // The 1 s loop ends with its screen.
        handlerApproche.removeCallbacks(runnable);
        super.onDestroy();
    }

    public void onAttach(Context activity) {
        super.onAttach(activity);
    }


    /**
     * Builds a marker at the taxi's coordinates, anchored by its bottom centre so the icon's tip
     * sits on the point. It binds an info window to this taxi and stores the marker under
     * MARKER_KEY, where the loop later moves it.
     */
    private void reDrawTaxi(){
        Marker marker = new Marker(mMap);
        marker.setPosition(new GeoPoint(taxi.getLat(),taxi.getLng()));
        marker.setIcon(  getActivity().getResources().getDrawable(R.drawable.btn_taxi_off) );
        marker.setAnchor(Marker.ANCHOR_CENTER,Marker.ANCHOR_BOTTOM);

        marker.setInfoWindow(new MyInfoWindowTaxi(R.layout.info_window_taxi, mMap, getActivity(), taxi));

        mMap.getOverlays().add(marker);

        taxi.getAdditionalProperties().put(MapUtils.MARKER_KEY, marker);
    }

    @Override
    protected void initView() {
        textVueTitre = view.findViewById(R.id.text_commande_taxi_en_route_titre);
        textVueSousTitre = view.findViewById(R.id.text_commande_taxi_en_route_sous_titre);

        textAdresseTitre = view.findViewById(R.id.text_commande_taxi_en_route_adresse_titre);
        textAdresseDesc = view.findViewById(R.id.text_commande_taxi_en_route_adresse_desc);

        textTaxiArrive = view.findViewById(R.id.text_commande_taxi_en_route_arrive);
        textAnnuler = view.findViewById(R.id.text_commande_taxi_en_route_annuler);

        textTitre = view.findViewById(R.id.text_item_taxi_titre);
        textDesc = view.findViewById(R.id.text_item_taxi_desc);
        textHeler = view.findViewById(R.id.text_item_taxi_heler);
        // The hail action of the shared taxi item layout is hidden on this screen.
        textHeler.setVisibility(View.GONE);

        layoutStar = view.findViewById(R.id.layout_item_taxi_star);
        layoutOptions = view.findViewById(R.id.layout_item_taxi_option);

        imageStar1 = view.findViewById(R.id.image_item_taxi_star_1);
        imageStar2 = view.findViewById(R.id.image_item_taxi_star_2);
        imageStar3 = view.findViewById(R.id.image_item_taxi_star_3);
        imageStar4 = view.findViewById(R.id.image_item_taxi_star_4);
        imageStar5 = view.findViewById(R.id.image_item_taxi_star_5);
        imageTaxi = view.findViewById(R.id.image_item_taxi);
    }

    @Override
    protected void initContent() {

    }

    @Override
    protected void initAPText() {
        textVueTitre.setText(APDevTextManager.stringForKey("demande_course_acceptee"));
        textVueSousTitre.setText(APDevTextManager.stringForKey("demande_taxi_en_route"));
        textAdresseTitre.setText(APDevTextManager.stringForKey("demande_attendre"));
        textTaxiArrive.setText(APDevTextManager.stringForKey("demande_taxi_arrive"));
        textAnnuler.setText(APDevTextManager.stringForKey("demande_annuler"));
    }

    @Override
    protected void gestionListener() {
        textAnnuler.setOnClickListener(myClickListener);
        textTaxiArrive.setOnClickListener(myClickListener);
    }

    /**
     * Tells the buttons apart by comparing the clicked view with the stored text views.
     */
    private View.OnClickListener myClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(v.equals(textAnnuler)){
                cancelTheRide();
            }else if( v.equals(textTaxiArrive)){
                /* KPI */Utils.kpi("event_taxionroad_confirm");
                // Sends the status taxi_arrived for this hail; on the response, if the activity is
                // still alive, it broadcasts the action that finishes the other activities.
                ApplicationProject.getInstance().getRequests().changerStatus(getActivity(), commande.getId_hail(),"taxi_arrived",new Requests.SimpleResponseInterface() {
                    @Override
                    public void onResponse(Object... response) {
                        if(getActivity() != null && !getActivity().isFinishing())
                            getActivity().sendBroadcast(new Intent(OriginalActivity.FINISH_ALL_OTHER_ACTIVITIES_ACTION));
                    }
                });
            }
        }
    };

    /**
     * Asks for confirmation first. On yes, it stops the activity's handler, then sends the status
     * incident_customer and, if the activity is still alive when the response comes, shows its
     * problem dialog.
     */
    private void cancelTheRide(){
        /* KPI */Utils.kpi("event_taxionroad_decline");
        ((OriginalActivity)getActivity()).popUpSimpleChoix(APDevTextManager.stringForKey("demande_cancel"), APDevTextManager.stringForKey("FrameworkYes"), APDevTextManager.stringForKey("FrameworkNo"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (getActivity() != null && !getActivity().isFinishing()){
                    ((CommandeActivity) getActivity()).cancelHandler();
                }


                ApplicationProject.getInstance().getRequests().changerStatus(getActivity(), commande.getId_hail(), "incident_customer", new Requests.SimpleResponseInterface() {

                    @Override
                    public void onResponse(Object... response) {
                        if (getActivity() == null || getActivity().isFinishing())
                            return;
                        ((BaseActivity) getActivity()).showDialogProblemHappen();
                    }
                });

            }
        }, null);
    }

    private void initMap() {
        // osmdroid's configuration is loaded from the default shared preferences before any tile
        // source or map setting is used.
        Configuration.getInstance().load(getActivity(), PreferenceManager.getDefaultSharedPreferences(getActivity()));

        String url = APDevTextManager.stringForKey("osm_url") + "/";

        OnlineTileSourceBase customtilesource = new OnlineTileSourceBase("Custom map", 0, 18, 256, ".png", new String[]{url})
        {
            @Override
            public String getTileURLString(long pMapTileIndex) {
                // Builds tile URLs as base, zoom, y, x in that order: at zoom 15, x 16597 and y
                // 11270, the result is url + "15/11270/16597.png". Tiles are 256 pixels and zoom
                // runs from 0 to 18.
                return getBaseUrl()
                        + MapTileIndex.getZoom(pMapTileIndex)
                        + "/" + MapTileIndex.getY(pMapTileIndex)
                        + "/" + MapTileIndex.getX(pMapTileIndex)
                        + mImageFilenameEnding;

            }
        };

        mMap.setTileSource(customtilesource);
        mMap.setMultiTouchControls(true);

        // The user's position is read once, when the map is built; the user marker is not moved
        // afterwards.
        LatLng user = new LatLng(LocationTracker.getLocation().getLatitude(), LocationTracker.getLocation().getLongitude());

        Marker startMarker = new Marker(mMap);

        startMarker.setPosition(new GeoPoint(user.latitude, user.longitude));
        startMarker.setIcon(ContextCompat.getDrawable(getContext(),  R.drawable.icon_user));

        // empeche l'infoWindow de se centrer quand on clique sur le marker
        startMarker.setOnMarkerClickListener(new Marker.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker, MapView mapView) {
                return true;
            }
        });

        mMap.getOverlays().add(startMarker);

        IMapController mapController = mMap.getController();
        // Starts at zoom 15 on the user; the loop later zooms to the box around the user once a
        // taxi is drawn.
        mapController.setZoom(15);
        GeoPoint startPoint = new GeoPoint(user.latitude, user.longitude);
        mapController.setCenter(startPoint);

        MapEventsOverlay mapEventsOverlay = new MapEventsOverlay(getActivity(), this);
        // Inserted at index 0, beneath the markers, so it sits under them in osmdroid's drawing
        // and event order.
        mMap.getOverlays().add(0, mapEventsOverlay);
    }

    @Override
    public boolean singleTapConfirmedHelper(GeoPoint p) {
        return false;
    }

    @Override
    public boolean longPressHelper(GeoPoint p) {
        return false;
    }

    @Override
    public void onShowKeyboard(boolean showKeyboard) {

    }

    /**
     * Removing pending callbacks before posting keeps a single loop running, even when update() is
     * called many times; the first tick runs as soon as the handler gets to it.
     */
    public void update(Commande currentCommande) {
        this.commande = currentCommande;
        newTaxi = currentCommande.getTaxi();
        handlerApproche.removeCallbacks(runnable);
        handlerApproche.post(runnable);
        Log.d("DEV", "UPDATE");
        majWithCommande();
    }

    /**
     * Updates only text and images; the map marker is handled separately by the loop.
     */
    private void majWithCommande() {

        if( commande != null ){
            Log.d("DEV", "majWithCommande != null");
            Taxi taxi = commande.getTaxi();

            if( taxi == null ){
                APLog.d("DEV", "Taxi null");
                return;
            }

            // the view may not be created yet
            if (textTitre == null) {
                APLog.d("DEV", "textTitre == null");
                return;
            }

            // The title is set only when an operator exists; otherwise it keeps its previous text.
            if (taxi.getOperator() != null) {
                textTitre.setText(taxi.getOperator().getName().toUpperCase());
            }
            textDesc.setText(taxi.getDesc());

            // Loads the operator's image through the shared image loader when there is one, and
            // otherwise shows the placeholder.
            if(taxi.getOperator() != null && taxi.getOperator().getImage() != null){
                ApplicationProject.getInstance().getImageLoader().displayImage(taxi.getOperator().getImage(), imageTaxi);
            }
            else{
                imageTaxi.setImageResource(R.drawable.placeholder);
            }
            Utils.setNoteVisible(layoutStar, imageStar1, imageStar2, imageStar3, imageStar4, imageStar5,taxi);
            Utils.setOptionsVisible(getActivity(), layoutOptions, taxi, 1);
        }

        PrefsManager prefManager = ApplicationProject.getInstance().getPrefManager();

        // Runs even without an order. Each non-empty part is appended in turn: with the parts 12,
        // Rue X, 75001 and Paris, the result is "12 Rue X\n 75001 Paris". Missing parts are
        // skipped, and with none the field is cleared.
        String address = "";

        if( !prefManager.readString(C.PREFS_KEY_ADDRESS_SUBTHOROUGHFARE, "").equals("") && prefManager.readString(C.PREFS_KEY_ADDRESS_SUBTHOROUGHFARE, "") != null ){
            address += prefManager.readString(C.PREFS_KEY_ADDRESS_SUBTHOROUGHFARE, "");
        }

        if( !prefManager.readString(C.PREFS_KEY_ADDRESS_THOROUGHFARE, "").equals("") && prefManager.readString(C.PREFS_KEY_ADDRESS_THOROUGHFARE, "") != null ){
            address += (" " + prefManager.readString(C.PREFS_KEY_ADDRESS_THOROUGHFARE, "")) + "\n";
        }

        if( !prefManager.readString(C.PREFS_KEY_ADDRESS_POSTALCODE, "").equals("") && prefManager.readString(C.PREFS_KEY_ADDRESS_POSTALCODE, "") != null ){
            address += (" " + prefManager.readString(C.PREFS_KEY_ADDRESS_POSTALCODE, ""));
        }

        if( !prefManager.readString(C.PREFS_KEY_ADDRESS_LOCALITY, "").equals("") && prefManager.readString(C.PREFS_KEY_ADDRESS_LOCALITY, "") != null ){
            address += (" " + prefManager.readString(C.PREFS_KEY_ADDRESS_LOCALITY, ""));
        }

        // The view may not have been created yet when update() arrives.
        if (textAdresseDesc != null)
            textAdresseDesc.setText(address);
    }

    public void onBack() {

    }

    @Override
    public void onScrollTop() {

    }

    /**
     * Refreshes the texts when this page becomes the selected one.
     */
    public void onSelected() {
        Log.d("DEV", "ON Selected");
        majWithCommande();
    }

    public void returnOnFragment() {

    }
}
