package com.github.mikephil.charting.components;

/**
 * Stand-in for MPAndroidChart's XAxis; the plain chart draws no axis.
 */
public class XAxis {

    private boolean drawGridLines = true;
    private boolean avoidFirstLastClipping;

    public void setDrawGridLines(boolean drawGridLines) {
        this.drawGridLines = drawGridLines;
    }

    public void setAvoidFirstLastClipping(boolean avoidFirstLastClipping) {
        this.avoidFirstLastClipping = avoidFirstLastClipping;
    }
}
