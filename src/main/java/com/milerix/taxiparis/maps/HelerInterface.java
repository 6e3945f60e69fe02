package com.milerix.taxiparis.maps;

import com.milerix.taxiparis.objects.Taxi;

/**
 * Callback that receives the Taxi passed to heler; the parameter is named marker but holds a Taxi.
 */
public interface HelerInterface {

    public void heler(Taxi marker);

}
