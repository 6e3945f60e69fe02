package com.github.mikephil.charting.data;

/**
 * Stand-in for MPAndroidChart's Entry (no registry serves the library): a value at an x index.
 */
public class Entry {

    private final float val;
    private int xIndex;

    public Entry(float val, int xIndex) {
        this.val = val;
        this.xIndex = xIndex;
    }

    public float getVal() {
        return val;
    }

    public int getXIndex() {
        return xIndex;
    }

    public void setXIndex(int xIndex) {
        this.xIndex = xIndex;
    }
}
