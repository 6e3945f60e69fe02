/*
 * Abstract BaseActivity subclass declaring no members, so it behaves as BaseActivity.
 */
package com.milerix.taxiparis.baseactivities;

public abstract class GpsActivity extends BaseActivity {
}
