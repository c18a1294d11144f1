/*
 * Stand-in for achartengine's SimpleSeriesRenderer: the colour of a series and whether its values
 * are written next to its points.
 */
package org.achartengine.renderer;

public class SimpleSeriesRenderer {
    private int color = 0xff0000ff;
    private boolean displayChartValues;
    private float chartValuesTextSize = 10;
    /**
     * The plain view lifts each value this many pixels above its point. In achartengine it is the
     * least gap kept between drawn values, and closer ones are skipped.
     */
    private int displayChartValuesDistance = 100;

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public boolean isDisplayChartValues() {
        return displayChartValues;
    }

    public void setDisplayChartValues(boolean displayChartValues) {
        this.displayChartValues = displayChartValues;
    }

    public float getChartValuesTextSize() {
        return chartValuesTextSize;
    }

    public void setChartValuesTextSize(float chartValuesTextSize) {
        this.chartValuesTextSize = chartValuesTextSize;
    }

    public int getDisplayChartValuesDistance() {
        return displayChartValuesDistance;
    }

    public void setDisplayChartValuesDistance(int displayChartValuesDistance) {
        this.displayChartValuesDistance = displayChartValuesDistance;
    }
}
