/*
 * Draws a rolling bar chart of bandwidth test results, adding one bar per addEntry call on a chart
 * that has data. initGraph reads the bad and best thresholds, styles the chart and attaches the
 * static BarData. addEntry then creates the single data set on first use, runs a test and appends
 * a bar coloured by the thresholds. It drops the oldest bar once more than twenty are kept. The
 * bars and their colours are static, so every instance draws into the same history.
 */
package com.milerix.manager.feedback.home;

import android.graphics.Color;

import com.milerix.MileRixManager;
import com.milerix.manager.conf.bean.APComponentFeedbackNetwork;
import com.milerix.manager.feedback.network.APNetworkData;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;

import java.util.ArrayList;

public class APGraphBar
{
    public static boolean active = false;

    /**
     * Static, so the bars and x labels outlive any single APGraphBar or chart; each instance's
     * initGraph attaches this same object.
     */
    private static BarData data = new BarData();
    private ArrayList<BarEntry> entries = new ArrayList<>();

    private int numberOfTestsDisplayed = 20;

    /**
     * Bandwidth thresholds from the online feedback configuration, cut to whole numbers by
     * intValue; they stay 0 until initGraph runs.
     */
    private float levelBadNetwork = 0;
    private float levelGoodNetwork = 0;
    private float minLevel = 0;

    // Static like data: the shared data set keeps this list, so every instance colours its bars.
    private static ArrayList<Integer> listOfColor = new ArrayList<>();
    private int colorYellow = Color.argb(255, 255, 184, 12);
    private int colorRed = Color.argb(255, 245, 0, 0);
    private int colorGreen = Color.argb(255, 94, 201, 56);

    public APGraphBar()
    {
    }

    public void initGraph(BarChart mBarChart)
    {
        APComponentFeedbackNetwork netConf = MileRixManager.getInstance().getOnlineConfiguration().getComponents().getFeedback().getNetwork();
        levelBadNetwork = netConf.getLevelBad().intValue();
        levelGoodNetwork = netConf.getLevelBest().intValue();
        setDesignGraph(mBarChart);
        // addEntry acts only when the chart has data, so initGraph must run before it.
        mBarChart.setData(data);
    }

    private void setDesignGraph(BarChart mBarChart)
    {
        mBarChart.setDescription("");
        mBarChart.setNoDataText("Pas de donnée");
        mBarChart.getLegend().setEnabled(false);

        mBarChart.setDrawHighlightArrow(false);

        mBarChart.setTouchEnabled(false);
        mBarChart.setDragEnabled(true);
        mBarChart.setScaleEnabled(true);
        mBarChart.setDrawGridBackground(false);
        mBarChart.setPinchZoom(true);

        mBarChart.setDoubleTapToZoomEnabled(false);

        mBarChart.setBackgroundColor(Color.WHITE);    // Set the backgroud to white

        XAxis xAxis = mBarChart.getXAxis();
        xAxis.setDrawGridLines(false);
        xAxis.setAvoidFirstLastClipping(true);

        YAxis leftAxis = mBarChart.getAxisLeft();
        leftAxis.setDrawGridLines(false);
        leftAxis.setSpaceTop(10);
        // The axis starts at minLevel, which is 0, so bar heights are measured from zero.
        leftAxis.setAxisMinValue(minLevel);
        leftAxis.setEnabled(false);

        YAxis rightAxis = mBarChart.getAxisRight();
        rightAxis.setEnabled(false);
    }

    public void addEntry(BarChart mBarChart)
    {
        BarData currentData = mBarChart.getBarData();
        APNetworkData networkDataToAdd = new APNetworkData();

        if(currentData != null)
        {
            BarDataSet set = (BarDataSet) currentData.getDataSetByIndex(0);
            if(set == null)
            {
                // Reached only while the shared data has no set, so the test URL is configured
                // together with the first bar.
                APNetworkData.setUrl(MileRixManager.getInstance().getOnlineConfiguration().getComponents().getFeedback().getNetwork().getFileURL());

                set = createSet();
                set.setAxisDependency(YAxis.AxisDependency.LEFT);
                currentData.addDataSet(set);
            }

            long valueResult = networkDataToAdd.testOfBandwidth();
            APAPIData.getInstance().addToDebit(valueResult);

            currentData.addXValue("");
            // The x index is the entry count before adding, so the bar lands right after the last
            // one: with bars at 0 to 4 it gets index 5. The empty x label keeps labels and entries
            // the same length.
            currentData.addEntry(new BarEntry(valueResult, set.getEntryCount()), 0);

            // Bad is checked first: with bad 500 and best 2000, a result of 300 is red, 2500 is
            // green and 1000 is yellow.
            if(valueResult <= levelBadNetwork)
            {
                listOfColor.add(colorRed);
            }
            else if(valueResult >= levelGoodNetwork)
            {
                listOfColor.add(colorGreen);
            }
            else
            {
                listOfColor.add(colorYellow);
            }

            // Keep only the last tests, shifting the remaining entries to the left
            if(set.getEntryCount() > numberOfTestsDisplayed)
            {
                // On the 21st bar the count is 21 > 20, so the first label, entry and colour are
                // removed together, and indices 1 to 20 become 0 to 19.
                currentData.removeXValue(0);

                set.removeEntry(0);

                listOfColor.remove(0);

                for(Entry entry : set.getYVals())
                {
                    entry.setXIndex(entry.getXIndex() - 1);
                }
            }

            mBarChart.notifyDataSetChanged();
            mBarChart.invalidate();
        }
    }

    private BarDataSet createSet()
    {
        BarDataSet set = new BarDataSet(entries, "");
        // Colours are taken by position, so listOfColor must gain and lose items in step with the
        // entries for each bar to keep its colour.
        set.setColors(listOfColor);
        set.setDrawValues(false);
        set.setAxisDependency(YAxis.AxisDependency.LEFT);

        return set;
    }
}
