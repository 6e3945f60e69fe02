package com.github.mikephil.charting.components;

/**
 * Stand-in for MPAndroidChart's Legend; the plain chart draws no legend.
 */
public class Legend {

    private boolean enabled = true;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
