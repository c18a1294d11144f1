/*
 * Stand-in for achartengine's XYMultipleSeriesRenderer: keeps the chart settings it is given. An
 * axis bound left unset (NaN) is taken from the data. Margins are {top, left, bottom, right} pixels.
 * The GraphicalView draws the background, margins, axes, series, points, values and x text labels;
 * pan, zoom, legend, orientation and y label settings are kept but the plain view does not use them.
 */
package org.achartengine.renderer;

import android.graphics.Color;
import android.graphics.Paint;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class XYMultipleSeriesRenderer {
    private int backgroundColor = Color.BLACK;
    private boolean applyBackgroundColor;
    private int marginsColor = Color.TRANSPARENT;
    private Orientation orientation = Orientation.HORIZONTAL;
    private boolean panXEnabled = true;
    private boolean panYEnabled = true;
    private double[] panLimits;
    private double xAxisMin = Double.NaN;
    private double xAxisMax = Double.NaN;
    private double yAxisMin = Double.NaN;
    private double yAxisMax = Double.NaN;
    private int[] margins = new int[]{20, 30, 10, 20};
    private int xLabels = 5;
    private boolean zoomXEnabled = true;
    private boolean zoomYEnabled = true;
    private float pointSize = 3;
    private final Map<Double, String> yTextLabels = new TreeMap<>();
    private Paint.Align yLabelsAlign = Paint.Align.CENTER;
    private int yLabelsColor = Color.LTGRAY;
    private boolean showLegend = true;
    private int legendHeight;
    private float labelsTextSize = 10;
    private int xLabelsColor = Color.LTGRAY;
    private int axesColor = Color.LTGRAY;
    private Paint.Align xLabelsAlign = Paint.Align.CENTER;
    private final Map<Double, String> xTextLabels = new TreeMap<>();
    private final List<SimpleSeriesRenderer> seriesRenderers = new ArrayList<>();

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public boolean isApplyBackgroundColor() {
        return applyBackgroundColor;
    }

    public void setApplyBackgroundColor(boolean applyBackgroundColor) {
        this.applyBackgroundColor = applyBackgroundColor;
    }

    public int getMarginsColor() {
        return marginsColor;
    }

    public void setMarginsColor(int marginsColor) {
        this.marginsColor = marginsColor;
    }

    public void setOrientation(Orientation orientation) {
        this.orientation = orientation;
    }

    public void setPanEnabled(boolean enabledX, boolean enabledY) {
        this.panXEnabled = enabledX;
        this.panYEnabled = enabledY;
    }

    public void setPanLimits(double[] panLimits) {
        this.panLimits = panLimits;
    }

    public double getXAxisMin() {
        return xAxisMin;
    }

    public void setXAxisMin(double xAxisMin) {
        this.xAxisMin = xAxisMin;
    }

    public double getXAxisMax() {
        return xAxisMax;
    }

    public void setXAxisMax(double xAxisMax) {
        this.xAxisMax = xAxisMax;
    }

    public double getYAxisMin() {
        return yAxisMin;
    }

    public void setYAxisMin(double yAxisMin) {
        this.yAxisMin = yAxisMin;
    }

    public double getYAxisMax() {
        return yAxisMax;
    }

    public void setYAxisMax(double yAxisMax) {
        this.yAxisMax = yAxisMax;
    }

    /** {xMin, xMax, yMin, yMax}. */
    public void setRange(double[] range) {
        xAxisMin = range[0];
        xAxisMax = range[1];
        yAxisMin = range[2];
        yAxisMax = range[3];
    }

    public int[] getMargins() {
        return margins;
    }

    public void setMargins(int[] margins) {
        this.margins = margins;
    }

    /**
     * The count is stored only, since the plain view draws no numeric x labels. achartengine draws
     * about this many along the x axis besides any text labels.
     */
    public void setXLabels(int xLabels) {
        this.xLabels = xLabels;
    }

    public void setZoomEnabled(boolean enabledX, boolean enabledY) {
        this.zoomXEnabled = enabledX;
        this.zoomYEnabled = enabledY;
    }

    public float getPointSize() {
        return pointSize;
    }

    public void setPointSize(float pointSize) {
        this.pointSize = pointSize;
    }

    public void clearYTextLabels() {
        yTextLabels.clear();
    }

    /**
     * This always gives LEFT and ignores the scale, while achartengine returns the alignment kept
     * for that scale.
     */
    public Paint.Align getYAxisAlign(int scale) {
        return Paint.Align.LEFT;
    }

    public void setYLabelsAlign(Paint.Align yLabelsAlign) {
        this.yLabelsAlign = yLabelsAlign;
    }

    /**
     * The scale is ignored and one colour is kept; achartengine keeps a y label colour per scale.
     */
    public void setYLabelsColor(int scale, int color) {
        this.yLabelsColor = color;
    }

    public void setShowLegend(boolean showLegend) {
        this.showLegend = showLegend;
    }

    public void setLegendHeight(int legendHeight) {
        this.legendHeight = legendHeight;
    }

    public float getLabelsTextSize() {
        return labelsTextSize;
    }

    public void setLabelsTextSize(float labelsTextSize) {
        this.labelsTextSize = labelsTextSize;
    }

    public int getXLabelsColor() {
        return xLabelsColor;
    }

    public void setXLabelsColor(int xLabelsColor) {
        this.xLabelsColor = xLabelsColor;
    }

    public int getAxesColor() {
        return axesColor;
    }

    public void setAxesColor(int axesColor) {
        this.axesColor = axesColor;
    }

    public Paint.Align getXLabelsAlign() {
        return xLabelsAlign;
    }

    public void setXLabelsAlign(Paint.Align xLabelsAlign) {
        this.xLabelsAlign = xLabelsAlign;
    }

    public void addXTextLabel(double x, String text) {
        xTextLabels.put(x, text);
    }

    public Map<Double, String> getXTextLabels() {
        return xTextLabels;
    }

    public void addSeriesRenderer(SimpleSeriesRenderer renderer) {
        seriesRenderers.add(renderer);
    }

    public List<SimpleSeriesRenderer> getSeriesRenderers() {
        return seriesRenderers;
    }

    /**
     * Only HORIZONTAL exists here; achartengine also offers VERTICAL.
     */
    public enum Orientation {
        HORIZONTAL
    }
}
