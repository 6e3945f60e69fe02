package com.milerix.taxiparis.maps.location;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;

import com.milerix.taxiparis.utils.APDevTextManager;

/**
 * Location helpers of the screens that need the user's position.
 */
public class LocationUtils {

    /**
     * When neither GPS nor network location is on, asks the user to turn one on in the system's
     * location settings.
     */
    public static void askEnableProviders(final Activity activity) {
        LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        if (manager == null || manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            return;
        }
        new AlertDialog.Builder(activity)
                .setTitle(APDevTextManager.stringForKey("popin_tilte"))
                .setMessage(APDevTextManager.stringForKey("alert_activer_geoloc"))
                .setPositiveButton(APDevTextManager.stringForKey("parametres_title"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                })
                .setNegativeButton(APDevTextManager.stringForKey("cancel"), null)
                .show();
    }
}
