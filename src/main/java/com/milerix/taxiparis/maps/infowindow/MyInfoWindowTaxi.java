/*
 * Fills the popup for a single taxi on an osmdroid map. The constructor keeps the activity and the
 * taxi. onOpen writes the operator name in upper case, lets Utils show the rating stars and option
 * icons for that taxi, and sets its description.
 */
package com.milerix.taxiparis.maps.infowindow;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.milerix.taxiparis.R;
import com.milerix.taxiparis.objects.Taxi;
import com.milerix.taxiparis.utils.Utils;

import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.infowindow.InfoWindow;

public class MyInfoWindowTaxi extends InfoWindow {

    // Activity
    private Activity mActivity;

    // Taxi
    private Taxi taxi;

    /**
     * Constructor
     */
    public MyInfoWindowTaxi(int layoutResId, MapView mapView,Activity activity, Taxi taxi) {
        super(layoutResId, mapView);

        mActivity = activity;
        this.taxi = taxi;
    }


    @Override
    public void onOpen(Object item) {

        TextView titre = mView.findViewById(R.id.text_info_windows_taxi_titre);

        // The star container and its five star views are passed together to Utils.setNoteVisible,
        // which decides from the taxi which of them to show.
        LinearLayout layoutStar = mView.findViewById(R.id.layout_info_windows_taxi_star);
        LinearLayout layoutText = mView.findViewById(R.id.text_info_windows_taxi_main);
        ImageView star_1 = mView.findViewById(R.id.image_info_windows_taxi_star_1);
        ImageView star_2 = mView.findViewById(R.id.image_info_windows_taxi_star_2);
        ImageView star_3 = mView.findViewById(R.id.image_info_windows_taxi_star_3);
        ImageView star_4 = mView.findViewById(R.id.image_info_windows_taxi_star_4);
        ImageView star_5 = mView.findViewById(R.id.image_info_windows_taxi_star_5);
        TextView desc = mView.findViewById(R.id.text_info_windows_taxi_desc);

        // Utils.setOptionsVisible fills this container, using the activity as context and 0 as its
        // last argument.
        LinearLayout layout_option = mView.findViewById(R.id.layout_info_windows_taxi_option);

        // A taxi may come without its operator: no title then.
        titre.setText(taxi.getOperator() != null ? taxi.getOperator().getName().toUpperCase() : "");

        //Note
        Utils.setNoteVisible(layoutStar,star_1, star_2, star_3, star_4, star_5, taxi);

        //Option
        Utils.setOptionsVisible(mActivity, layout_option, taxi,0);

        //Desc
        desc.setText(taxi.getDesc());

        //Onclick
        mView.setOnClickListener(new View.OnClickListener() {
            // The listener body is empty, so a tap on the window runs no code of its own.
            public void onClick(View v) {

            }
        });
    }

    @Override
    public void onClose() {

    }
}
