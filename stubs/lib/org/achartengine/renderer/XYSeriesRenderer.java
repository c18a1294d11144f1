/*
 * Stand-in for achartengine's XYSeriesRenderer: how one line series is drawn.
 */
package org.achartengine.renderer;

import org.achartengine.chart.PointStyle;

public class XYSeriesRenderer extends SimpleSeriesRenderer {
    private boolean fillBelowLine;
    private int fillBelowLineColor;
    private float lineWidth = 1;
    /**
     * When unset (null), no point marks are drawn. The plain view draws every set style as a
     * circle, while achartengine draws each style's own shape.
     */
    private PointStyle pointStyle;
    private boolean fillPoints;

    public boolean isFillBelowLine() {
        return fillBelowLine;
    }

    public void setFillBelowLine(boolean fillBelowLine) {
        this.fillBelowLine = fillBelowLine;
    }

    public int getFillBelowLineColor() {
        return fillBelowLineColor;
    }

    public void setFillBelowLineColor(int fillBelowLineColor) {
        this.fillBelowLineColor = fillBelowLineColor;
    }

    public float getLineWidth() {
        return lineWidth;
    }

    public void setLineWidth(float lineWidth) {
        this.lineWidth = lineWidth;
    }

    public PointStyle getPointStyle() {
        return pointStyle;
    }

    public void setPointStyle(PointStyle pointStyle) {
        this.pointStyle = pointStyle;
    }

    public boolean isFillPoints() {
        return fillPoints;
    }

    public void setFillPoints(boolean fillPoints) {
        this.fillPoints = fillPoints;
    }
}
