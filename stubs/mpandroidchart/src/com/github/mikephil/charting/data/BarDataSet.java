package com.github.mikephil.charting.data;

import com.github.mikephil.charting.components.YAxis;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Stand-in for MPAndroidChart's BarDataSet: the bars (the list given, kept by reference) and
 * their colours (the list given, kept by reference; bar i takes colour i, cycling).
 */
public class BarDataSet {

    private final List<BarEntry> yVals;
    private final String label;
    private List<Integer> colors = new ArrayList<>();
    private boolean drawValues = true;
    private YAxis.AxisDependency axisDependency = YAxis.AxisDependency.LEFT;

    public BarDataSet(List<BarEntry> yVals, String label) {
        this.yVals = yVals;
        this.label = label;
    }

    public List<BarEntry> getYVals() {
        return yVals;
    }

    public int getEntryCount() {
        return yVals.size();
    }

    void addEntry(BarEntry entry) {
        yVals.add(entry);
    }

    /** Removes the bar at this x index; false when there is none. */
    public boolean removeEntry(int xIndex) {
        for (Iterator<BarEntry> it = yVals.iterator(); it.hasNext(); ) {
            if (it.next().getXIndex() == xIndex) {
                it.remove();
                return true;
            }
        }
        return false;
    }

    public void setColors(List<Integer> colors) {
        this.colors = colors;
    }

    public int getColor(int index) {
        return colors.isEmpty() ? 0xFF808080 : colors.get(index % colors.size());
    }

    public void setDrawValues(boolean drawValues) {
        this.drawValues = drawValues;
    }

    public void setAxisDependency(YAxis.AxisDependency axisDependency) {
        this.axisDependency = axisDependency;
    }
}
