/*
 * Fills and handles the popup for a taxi station on an osmdroid map. onOpen first closes every
 * other info window on the map. It then shows the taxi count or a phone icon, a title made of a
 * localized prefix, the station id and name, and a multi-line address, and records an analytics
 * event. It also fixes the width and wires a click. The click opens the taxi list fragment when
 * the station holds taxis under MapUtils.TAXIS_KEY, and otherwise dials the station's phone if it
 * has one.
 */
package com.milerix.taxiparis.maps.infowindow;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.milerix.taxiparis.R;
import com.milerix.taxiparis.baseactivities.BaseActivity;
import com.milerix.taxiparis.baseactivities.OriginalActivity;
import com.milerix.taxiparis.fragments.ListeTaxiFragment;
import com.milerix.taxiparis.maps.MapUtils;
import com.milerix.taxiparis.objects.Station;
import com.milerix.taxiparis.objects.Taxi;
import com.milerix.taxiparis.utils.APDevTextManager;
import com.milerix.taxiparis.utils.C;
import com.milerix.taxiparis.utils.Utils;

import java.util.ArrayList;

import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.infowindow.InfoWindow;

public class MyInfoWindowStation extends InfoWindow {

    // Activity
    private Activity mActivity;

    //Station
    private Station station;

    //MapView
    private MapView map;


    /**
     * Constructor
     */
    public MyInfoWindowStation(int layoutResId, MapView mapView,Activity activity, Station station) {
        super(layoutResId, mapView);

        mActivity = activity;
        this.station = station;
        this.map = mapView;

    }


    @Override
    public void onOpen(Object item) {
        InfoWindow.closeAllInfoWindowsOn(map);

        ImageView imageCircle = mView.findViewById(R.id.image_info_windows_station_nb_taxi);

        TextView textNbTaxi = mView.findViewById(R.id.text_info_windows_station_nb_taxi);
        TextView textTitle = mView.findViewById(R.id.text_info_window_station_name);
        TextView textDesc = mView.findViewById(R.id.text_info_window_station_desc);

        RelativeLayout fond = mView.findViewById(R.id.background_station);

        //Gestion des elements vide
        boolean isTel = false;
        // The phone variant applies only to a station with zero taxis and a non-empty phone. A
        // station with zero taxis and no phone still shows a count of 0 with the taxi icon.
        if (station.getNbTaxi() == 0) {
            if(!station.getPhone().equals(""))
                isTel = true;
        }

        //Info
        textNbTaxi.setText("" + (isTel ? "" : station.getNbTaxi()));

        //Icon
        imageCircle.setImageResource(isTel ? R.drawable.icon_tel_station : R.drawable.icon_taxi);

        //kpi
        if (isTel)
            Utils.kpi("event_map_call_" + station.getId());
        else
            Utils.kpi("event_map_taxi_" + station.getId());

         //Titre
        textTitle.setText(APDevTextManager.stringForKey("popinstation_station") + station.getId() + (station.getName().equals("") ? "" : "\n" + station.getName()));

        //Adresse
        String address = station.getAddress();

        // Each part gets a leading newline only when text precedes it. For example, address "A",
        // empty details, postal code "P" and city "C" give "A\nP C".
        if (station.getAddressDetails().length() != 0) {
            address += (address.length() != 0 ? "\n" : "");
            address += station.getAddressDetails();
        }
        //Code postal
        if (station.getPostalCode().length() != 0) {
            address += (address.length() != 0 ? "\n" : "");
            address += station.getPostalCode();
        }

        textDesc.setText(address + " " + station.getCity());


        //Width
        mView.setLayoutParams(new ViewGroup.LayoutParams(mActivity.getResources().getDimensionPixelSize(R.dimen.size_350), ViewGroup.LayoutParams.WRAP_CONTENT));


        //Onclick
        mView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The stored list must be an ArrayList of Taxi for the cast to hold. mActivity
                // must be a BaseActivity to open the list and an OriginalActivity to place the
                // call.
                if(station!=null&&station.getAdditionalProperties().get(MapUtils.TAXIS_KEY)!=null) {
                    ArrayList<Taxi> taxis = (ArrayList<Taxi>) station.getAdditionalProperties().get(MapUtils.TAXIS_KEY);
                    if(taxis!=null&&taxis.size() != 0){
                        Bundle args = new Bundle();
                        args.putSerializable(C.EXTRA_object, station);
                        args.putSerializable(C.EXTRA_list_object, taxis);
                        ((BaseActivity) mActivity).goToFragmentWithBundle(ListeTaxiFragment.TAG, args);
                    } else {
                        // With no taxis and an empty phone, the click does nothing.
                        if(!station.getPhone().equals(""))
                            ((OriginalActivity) mActivity).telephoneTo(mActivity,station.getPhone());
                    }

                }
            }
        });


    }

    @Override
    public void onClose() {

    }
}
