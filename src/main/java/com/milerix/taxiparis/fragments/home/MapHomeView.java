/*
 * Callbacks MapHomeManager uses to drive the screen that hosts the map.
 */
package com.milerix.taxiparis.fragments.home;

public interface MapHomeView {
    void loadTaxis();
    void updateViewHeler(boolean taxiSelected);
    void showUserNotInParis();
}
