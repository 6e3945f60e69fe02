package com.milerix.taxiparis.baseactivities;

import com.google.android.gms.location.LocationListener;

/**
 * Declares LocationListener and leaves onLocationChanged to concrete subclasses.
 */
public abstract class LocationActivity2 extends BaseActivity  implements LocationListener
{
}
