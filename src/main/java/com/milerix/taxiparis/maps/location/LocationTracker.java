/*
 * Keeps one process-wide Location in a static field: setLocation replaces it, getLocation reads it
 * and creates an empty GPS-provider fix on first use, and isLocationOK tells callers whether the
 * stored coordinates look like a real fix.
 */
package com.milerix.taxiparis.maps.location;

import android.location.Location;
import android.location.LocationManager;

import com.milerix.taxiparis.utils.C;

public class LocationTracker {

    private static Location sLocation = null;

    public LocationTracker() {
        super();
    }

    public static Location getLocation() {
        if (sLocation == null) {
            sLocation = new Location(LocationManager.GPS_PROVIDER);
        }

        return sLocation;
    }

    /**
     * A latitude or longitude within 0.00001 degrees of zero, like the default 0.0 of a fresh
     * Location, or the exact reference pair counts as no fix.
     */
    public static boolean isLocationOK() {
        if (sLocation == null) {
            return false;
        } else if (sLocation.getLatitude() >= -0.00001 && sLocation.getLatitude() <= 0.00001 ||
                sLocation.getLongitude() >= -0.00001 && sLocation.getLongitude() <= 0.00001) {
            return false;
        } else if (sLocation.getLatitude() == C.parisLat && sLocation.getLongitude() == C.parisLng) {
            return false;
        }

        return true;
    }

    public static void setLocation(Location pLocation) {
        LocationTracker.sLocation = pLocation;
    }

}
