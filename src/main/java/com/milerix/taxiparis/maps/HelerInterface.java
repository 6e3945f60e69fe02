package com.milerix.taxiparis.maps;

import com.milerix.taxiparis.objects.Taxi;

/**
 * Callback that receives the Taxi passed to heler.
 */
public interface HelerInterface {

    public void heler(Taxi taxi);

}
