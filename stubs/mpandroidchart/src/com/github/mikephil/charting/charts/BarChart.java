package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;

/**
 * Stand-in for MPAndroidChart's BarChart (no registry serves the library): a View that keeps its
 * BarData and draws the bars of its first data set plainly, each in its colour, scaled to the
 * highest one; the no-data text when there is none. Touch, zoom, legend and axes are not drawn.
 */
public class BarChart extends View {

    private final Legend legend = new Legend();
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private BarData data;
    private String description = "";
    private String noDataText = "";
    private boolean touchEnabled = true;

    public BarChart(Context context) {
        super(context);
    }

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setData(BarData data) {
        this.data = data;
        invalidate();
    }

    public BarData getBarData() {
        return data;
    }

    /** The data changed: redrawn on the next invalidate. */
    public void notifyDataSetChanged() {
        // MPAndroidChart recomputes its data and axis bounds here; this stub only requests a
        // layout, while onDraw reads the data afresh each time.
        requestLayout();
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setNoDataText(String noDataText) {
        this.noDataText = noDataText;
    }

    public Legend getLegend() {
        return legend;
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    /**
     * Stored but never read here, unlike MPAndroidChart, which turns its gesture handling on or
     * off with it.
     */
    public void setTouchEnabled(boolean touchEnabled) {
        this.touchEnabled = touchEnabled;
    }

    // Gestures and decorations the plain drawing does not offer.
    public void setDrawHighlightArrow(boolean enabled) {
    }

    /**
     * Empty in this stub, as are its neighbours, so these settings change nothing, unlike
     * MPAndroidChart, which applies them.
     */
    public void setDragEnabled(boolean enabled) {
    }

    public void setScaleEnabled(boolean enabled) {
    }

    public void setDrawGridBackground(boolean enabled) {
    }

    public void setPinchZoom(boolean enabled) {
    }

    public void setDoubleTapToZoomEnabled(boolean enabled) {
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        BarDataSet set = data == null ? null : data.getDataSetByIndex(0);
        if (set == null || set.getEntryCount() == 0) {
            paint.setColor(Color.GRAY);
            paint.setTextSize(getResources().getDisplayMetrics().density * 12);
            canvas.drawText(noDataText, getWidth() / 2f - paint.measureText(noDataText) / 2, getHeight() / 2f, paint);
            return;
        }
        float max = axisLeft.getAxisMinValue();
        for (BarEntry entry : set.getYVals()) {
            max = Math.max(max, entry.getVal());
        }
        float range = (max - axisLeft.getAxisMinValue()) * (1 + axisLeft.getSpaceTop() / 100f);
        int slots = Math.max(data.getXValCount(), set.getEntryCount());
        float slot = getWidth() / (float) slots;
        for (int i = 0; i < set.getEntryCount(); i++) {
            BarEntry entry = set.getYVals().get(i);
            float height = range <= 0 ? 0 : (entry.getVal() - axisLeft.getAxisMinValue()) / range * getHeight();
            paint.setColor(set.getColor(i));
            float left = entry.getXIndex() * slot + slot * 0.1f;
            canvas.drawRect(left, getHeight() - height, left + slot * 0.8f, getHeight(), paint);
        }
    }
}
