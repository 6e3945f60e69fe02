/*
 * Marker interface with no methods, implemented by HomeFragment.
 */
package com.milerix.taxiparis.fragments.home;

interface HomeView {
}
