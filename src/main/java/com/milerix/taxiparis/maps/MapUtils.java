/*
 * Geographic helpers for the map screens: a great-circle distance in miles, kilometres or nautical
 * miles, a station marker bitmap drawn from an inflated layout, a timed marker slide on a Google
 * map, and an osmdroid bounding box sized in metres around a centre. The methods share no state.
 * The only fields are constants: string keys for values stored with map objects, and the start
 * offset and tolerance of the bounds search.
 */
package com.milerix.taxiparis.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.location.Location;
import android.os.Handler;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.widget.TextView;

import com.milerix.taxiparis.R;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.List;

import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;

public class MapUtils {
    /**
     * Keys for extra values kept with map objects; the station info window reads a station's taxi
     * list under TAXIS_KEY.
     */
    public static final String DISTANCE_KEY = "distance";
    public static final String TAXIS_KEY = "taxis";
    public static final String STATION_KEY = "station";
    public static final String MARKER_KEY = "marker";
    public static final String CHANGED_KEY = "changed";

    /**
     * Uses the spherical law of cosines to get the central angle in degrees, then multiplies by 60
     * nautical miles per degree and 1.1515 statute miles per nautical mile. 'K' converts to
     * kilometres, 'N' to nautical miles, and any other char returns statute miles. For example,
     * two points one degree of latitude apart on one meridian give 69.09 miles, or 111.19 km.
     */
    public static double distance(double lat1, double lon1, double lat2, double lon2, char unit) {
        double theta = lon1 - lon2;
        double dist = Math.sin(deg2rad(lat1)) * Math.sin(deg2rad(lat2)) + Math.cos(deg2rad(lat1)) * Math.cos(deg2rad(lat2)) * Math.cos(deg2rad(theta));
        // Rounding can put the sum of two equal points just above 1, where acos gives NaN.
        dist = Math.acos(Math.min(dist, 1.0));
        dist = rad2deg(dist);
        dist = dist * 60 * 1.1515;
        if (unit == 'K') {
            dist = dist * 1.609344;
        } else if (unit == 'N') {
            dist = dist * 0.8684;
        }
        return (dist);
    }




    /**
     * Draws a station marker offscreen and returns it as a bitmap. A phone station gets the phone
     * background and no text, a count of "0" gets the zero pin and no text, and any other count is
     * written on the taxi background. nb is dereferenced only when isTel is false.
     */
    public static Bitmap createMarkerWithNumber(Context context, String nb, boolean isTel) {


        //Création du layout
        LayoutInflater inflater = LayoutInflater.from(context);
        View myView = inflater.inflate(R.layout.item_marker_station, null);

        TextView text_nb = myView.findViewById(R.id.text_marker_station);
        if (!isTel) {
            if (!nb.equals("0"))
                text_nb.setText(nb);
        }

        //Init texte
        if (isTel)
            myView.setBackgroundResource(R.drawable.patch_btn_station_tel);
        else if (nb.equals("0"))
            myView.setBackgroundResource(R.drawable.pin_station_zero);
        else
            myView.setBackgroundResource(R.drawable.patch_btn_station_taxi);

        //Taille de la vue
        myView.setDrawingCacheEnabled(true);
        // The view has no parent, so it is measured to exactly size_40 by size_70 and laid out at
        // the origin; a view that was never measured and laid out has zero size and gives no
        // usable drawing cache.
        myView.measure(View.MeasureSpec.makeMeasureSpec(context.getResources().getDimensionPixelSize(R.dimen.size_40), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(context.getResources().getDimensionPixelSize(R.dimen.size_70), View.MeasureSpec.EXACTLY));
        myView.layout(0, 0, myView.getMeasuredWidth(), myView.getMeasuredHeight());

        //Création de l'image
        myView.buildDrawingCache();
        return myView.getDrawingCache();
    }


    /**
     * Slides the marker from its current position to toPosition over 500 ms, reposting a frame
     * every 16 ms until t reaches 1, then sets visibility from hideMarker. The Handler binds to
     * the calling thread, so this must run on a thread with a Looper, such as the UI thread.
     */
    public static void animateMarker(final GoogleMap googleMap, final Marker marker, final LatLng toPosition,
                                     final boolean hideMarker) {
        final Handler handler = new Handler();
        final long start = SystemClock.uptimeMillis();
        Projection proj = googleMap.getProjection();
        Point startPoint = proj.toScreenLocation(marker.getPosition());
        final LatLng startLatLng = proj.fromScreenLocation(startPoint);
        final long duration = 500;

        final Interpolator interpolator = new LinearInterpolator();

        handler.post(new Runnable() {
            @Override
            public void run() {
                long elapsed = SystemClock.uptimeMillis() - start;
                // t is the fraction of the 500 ms that has elapsed. At 250 ms t is 0.5, so the
                // marker sits halfway between start and target on both axes.
                float t = interpolator.getInterpolation((float) elapsed
                        / duration);
                double lng = t * toPosition.longitude + (1 - t)
                        * startLatLng.longitude;
                double lat = t * toPosition.latitude + (1 - t)
                        * startLatLng.latitude;
                marker.setPosition(new LatLng(lat, lng));

                if (t < 1.0) {
                    // Post again 16ms later.
                    handler.postDelayed(this, 16);
                } else {
                    if (hideMarker) {
                        marker.setVisible(false);
                    } else {
                        marker.setVisible(true);
                    }
                }
            }
        });
    }

    /**
     * Each bounds search starts from a 1-degree offset and stops once the measured distance is
     * within 1% of its target.
     */
    private static final double ASSUMED_INIT_LATLNG_DIFF = 1.0;
    private static final float ACCURACY = 0.01f;

    /**
     * Uses Location.distanceBetween to find how many degrees from center span half of each given
     * distance, then builds the box from north, east, south and west points. West mirrors the east
     * offset, while north and south get separate searches. Each search doubles the offset while it
     * falls short; after the first overshoot it moves halfway between the last short and long
     * offsets.
     */
    public static BoundingBox boundsWithCenterAndLatLngDistance(LatLng center, float latDistanceInMeters, float lngDistanceInMeters) {
        // The bounds extend half of each distance on either side of the center
        float halfLatDistance = latDistanceInMeters / 2;
        float halfLngDistance = lngDistanceInMeters / 2;
        float[] distance = new float[1];

        boolean foundMax = false;
        double foundMinDiff = 0;
        double assumedDiff = ASSUMED_INIT_LATLNG_DIFF;
        double nextDiff;
        float distanceStep;
        // For example, near latitude 48.9° with a 5000 m half-width, one degree of longitude is
        // about 73 km. So 1° overshoots and the offset halves to 0.5, 0.25, 0.125, then 0.0625
        // (about 4.6 km, short). It then narrows between 0.0625 and 0.09375 until it lands within
        // 50 m, near 0.068°.
        do {
            Location.distanceBetween(center.latitude, center.longitude, center.latitude, center.longitude + assumedDiff, distance);
            distanceStep = distance[0] - halfLngDistance;
            if (distanceStep < 0) {
                // Double until the target is passed, then bisect between the last bounds
                nextDiff = foundMax ? assumedDiff + (assumedDiff - foundMinDiff) / 2 : assumedDiff * 2;
                foundMinDiff = assumedDiff;
                assumedDiff = nextDiff;
            } else {
                assumedDiff -= (assumedDiff - foundMinDiff) / 2;
                foundMax = true;
            }
        } while (Math.abs(distance[0] - halfLngDistance) > halfLngDistance * ACCURACY);

        LatLng east = new LatLng(center.latitude, center.longitude + assumedDiff);
        LatLng west = new LatLng(center.latitude, center.longitude - assumedDiff);

        foundMax = false;
        foundMinDiff = 0;
        assumedDiff = ASSUMED_INIT_LATLNG_DIFF;
        do {
            // Latitude gets its own search because a degree of latitude covers a different number
            // of metres than a degree of longitude.
            Location.distanceBetween(center.latitude, center.longitude, center.latitude + assumedDiff, center.longitude, distance);
            distanceStep = distance[0] - halfLatDistance;
            if (distanceStep < 0) {
                nextDiff = foundMax ? assumedDiff + (assumedDiff - foundMinDiff) / 2 : assumedDiff * 2;
                foundMinDiff = assumedDiff;
                assumedDiff = nextDiff;
            } else {
                assumedDiff -= (assumedDiff - foundMinDiff) / 2;
                foundMax = true;
            }
        } while (Math.abs(distance[0] - halfLatDistance) > halfLatDistance * ACCURACY);

        LatLng north = new LatLng(center.latitude + assumedDiff, center.longitude);

        foundMax = false;
        foundMinDiff = 0;
        assumedDiff = ASSUMED_INIT_LATLNG_DIFF;
        do {
            Location.distanceBetween(center.latitude, center.longitude, center.latitude - assumedDiff, center.longitude, distance);
            distanceStep = distance[0] - halfLatDistance;
            if (distanceStep < 0) {
                nextDiff = foundMax ? assumedDiff + (assumedDiff - foundMinDiff) / 2 : assumedDiff * 2;
                foundMinDiff = assumedDiff;
                assumedDiff = nextDiff;
            } else {
                assumedDiff -= (assumedDiff - foundMinDiff) / 2;
                foundMax = true;
            }
        } while (Math.abs(distance[0] - halfLatDistance) > halfLatDistance * ACCURACY);

        LatLng south = new LatLng(center.latitude - assumedDiff, center.longitude);

        List<GeoPoint> points = new ArrayList<>();
        points.add(new GeoPoint(north.latitude, north.longitude));
        points.add(new GeoPoint(east.latitude, east.longitude));
        points.add(new GeoPoint(south.latitude, south.longitude));
        points.add(new GeoPoint(west.latitude, west.longitude));
        // fromGeoPoints takes the extreme latitudes and longitudes of the four points, so the box
        // spans south to north and west to east.
        return BoundingBox.fromGeoPoints(points);
    }



    /*::	This function converts decimal degrees to radians						 :*/
    /*::	Decimal degrees to radians								 :*/
    public static double deg2rad(double deg) {
        return (deg * Math.PI / 180.0);
    }

    /*::	This function converts radians to decimal degrees						 :*/
    /*::	radians to decimal degrees								 :*/
    public static double rad2deg(double rad) {
        return (rad * 180.0 / Math.PI);
    }

}
