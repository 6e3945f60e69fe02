package com.github.mikephil.charting.data;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for MPAndroidChart's BarData: x labels and data sets.
 */
public class BarData {

    private final List<String> xVals = new ArrayList<>();
    private final List<BarDataSet> dataSets = new ArrayList<>();

    public BarDataSet getDataSetByIndex(int index) {
        // A negative index throws here, unlike MPAndroidChart, which returns null.
        return index < dataSets.size() ? dataSets.get(index) : null;
    }

    public void addDataSet(BarDataSet set) {
        dataSets.add(set);
    }

    public void addXValue(String xVal) {
        xVals.add(xVal);
    }

    public void removeXValue(int index) {
        xVals.remove(index);
    }

    public int getXValCount() {
        return xVals.size();
    }

    public void addEntry(Entry entry, int dataSetIndex) {
        dataSets.get(dataSetIndex).addEntry((BarEntry) entry);
    }
}
