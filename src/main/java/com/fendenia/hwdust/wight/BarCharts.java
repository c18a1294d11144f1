package com.fendenia.hwdust.wight;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.data.BarData;

/**
 * Puts bar data on a chart.
 */
public class BarCharts {
    /**
     * Bars shown per screen width when there are many; the rest scroll into view.
     */
    private static final float VISIBLE_BARS = 15f;

    public BarCharts() {
    }

    /**
     * @param many true when there are more bars than fit: they then scroll instead of squeezing
     */
    public void showBarChart(BarChart chart, BarData data, boolean many) {
        chart.setData(data);
        if (many) {
            chart.setVisibleXRangeMaximum(VISIBLE_BARS);
        }
        chart.invalidate();
    }
}
