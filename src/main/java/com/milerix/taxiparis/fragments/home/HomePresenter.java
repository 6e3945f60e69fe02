/*
 * Fetches stations and taxis through the application's Requests object and hands the parsed lists
 * to MapHomeManager, caching both in fields. getStations and getTaxis redraw a non-empty cache
 * without a request, while loadTaxis always refetches using the user's current location and the
 * stored filters. The context is cast to Activity for each request, so it has to be an Activity.
 */
package com.milerix.taxiparis.fragments.home;

import android.app.Activity;
import android.content.Context;

import com.milerix.taxiparis.ApplicationProject;
import com.milerix.taxiparis.maps.MapUtils;
import com.milerix.taxiparis.maps.location.LocationTracker;
import com.milerix.taxiparis.network.Requests;
import com.milerix.taxiparis.objects.Station;
import com.milerix.taxiparis.objects.Taxi;
import com.milerix.taxiparis.utils.C;
import com.milerix.taxiparis.utils.Utils;
import com.fasterxml.jackson.core.type.TypeReference;

import java.util.ArrayList;
import java.util.HashMap;

class HomePresenter {

    private ArrayList<Station> stations;
    private ArrayList<Taxi> taxis;

    private Context context;
    private MapHomeManager map;

    HomePresenter(Context context, MapHomeManager map) {
        this.context = context;
        this.map = map;
    }

    void getStations() {
        // Null and empty are treated alike, so an empty server result triggers a new request on
        // every call.
        if (stations == null || stations.isEmpty()) {
            loadStations();
        } else {
            map.setUpStations(stations);
        }
    }

    private void loadStations() {
        ApplicationProject.getInstance().getRequests().station((Activity) context, new Requests.SimpleResponseInterface() {
            @Override
            public void onResponse(Object... response) {
                // The first response element is parsed as a JSON array string and replaces the
                // cached list.
                stations = Utils.fromJSON(new TypeReference<ArrayList<Station>>() {
                }, (String) response[0]);
                map.setUpStations(stations);
            }
        });
    }

    void getTaxis() {
        if(taxis==null||taxis.isEmpty()){
            loadTaxis();
        }else{
            map.setUpTaxis(taxis);
        }
    }

    void loadTaxis() {
        // Coordinates come from the static LocationTracker and are sent as decimal strings.
        final String latUser = String.valueOf(LocationTracker.getLocation().getLatitude());
        final String lngUser = String.valueOf(LocationTracker.getLocation().getLongitude());
        HashMap<String, String> listParams = new HashMap<>();
        listParams.put("lat", latUser);
        listParams.put("lng", lngUser);
        // When no filters have been saved, the empty JSON array "[]" is sent.
        listParams.put("filters", ApplicationProject.getInstance().getPrefManager().readString(C.PREFS_KEY_FILTRES, "[]"));

        ApplicationProject.getInstance().getRequests().taxi((Activity) context, listParams, false, new Requests.SimpleResponseInterface() {
            @Override
            public void onResponse(Object... response) {
                taxis = Utils.fromJSON(new TypeReference<ArrayList<Taxi>>() {
                }, (String) response[0]);
                for (Taxi taxi : taxis) {
                    // Every taxi gets a distance entry of 0.0 in its additional properties before
                    // it reaches the map.
                    taxi.getAdditionalProperties().put(MapUtils.DISTANCE_KEY,0.0);
                }
                ArrayList<Integer> idList = map.setUpTaxis(taxis);
                // Only when stations have already arrived are the ids returned by setUpTaxis
                // removed and the stations updated; otherwise the taxis stay as set up.
                if(stations!=null) {
                    map.removeTaxis(idList);
                    map.updateStations(stations);
                }
            }
        });
    }
}
