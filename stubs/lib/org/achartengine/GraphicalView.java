/*
 * Stand-in for achartengine's GraphicalView: a plain view that draws each series as a smoothed line
 * (with the area below it filled when asked), its points and values, and the x text labels under
 * the plot. The plot spans the renderer's x/y axis min/max, or the data's range where those are unset.
 */
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.view.View;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.SimpleSeriesRenderer;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class GraphicalView extends View {
    private final XYMultipleSeriesDataset dataset;
    private final XYMultipleSeriesRenderer renderer;
    private final float smoothness;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    GraphicalView(Context context, XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer,
                  float smoothness) {
        super(context);
        this.dataset = dataset;
        this.renderer = renderer;
        this.smoothness = smoothness;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int[] margins = renderer.getMargins();
        float labelsSize = renderer.getLabelsTextSize();
        float left = margins[1];
        float top = margins[0];
        float right = getWidth() - margins[3];
        float bottom = getHeight() - margins[2] - labelsSize * 2;
        canvas.drawColor(renderer.getMarginsColor());
        paint.setStyle(Paint.Style.FILL);
        if (renderer.isApplyBackgroundColor()) {
            paint.setColor(renderer.getBackgroundColor());
            canvas.drawRect(left, top, right, bottom, paint);
        }

        // axis ranges: the renderer's, or the data's
        double dataMinX = Double.MAX_VALUE, dataMaxX = -Double.MAX_VALUE;
        double dataMinY = Double.MAX_VALUE, dataMaxY = -Double.MAX_VALUE;
        for (XYSeries series : dataset.getSeries()) {
            for (int i = 0; i < series.getItemCount(); i++) {
                dataMinX = Math.min(dataMinX, series.getX(i));
                dataMaxX = Math.max(dataMaxX, series.getX(i));
                dataMinY = Math.min(dataMinY, series.getY(i));
                dataMaxY = Math.max(dataMaxY, series.getY(i));
            }
        }
        double minX = Double.isNaN(renderer.getXAxisMin()) ? dataMinX : renderer.getXAxisMin();
        double maxX = Double.isNaN(renderer.getXAxisMax()) ? dataMaxX : renderer.getXAxisMax();
        double minY = Double.isNaN(renderer.getYAxisMin()) ? dataMinY : renderer.getYAxisMin();
        double maxY = Double.isNaN(renderer.getYAxisMax()) ? dataMaxY : renderer.getYAxisMax();
        if (minX > maxX || minY > maxY) {
            return; // no data
        }
        if (maxX == minX) {
            minX -= 1;
            maxX += 1;
        }
        if (maxY == minY) {
            minY -= 1;
            maxY += 1;
        }
        double xScale = (right - left) / (maxX - minX);
        double yScale = (bottom - top) / (maxY - minY);

        paint.setColor(renderer.getAxesColor());
        paint.setStrokeWidth(1);
        canvas.drawLine(left, bottom, right, bottom, paint);
        canvas.drawLine(left, top, left, bottom, paint);

        canvas.save();
        canvas.clipRect(left, 0, right, getHeight());
        List<XYSeries> allSeries = dataset.getSeries();
        for (int s = 0; s < allSeries.size(); s++) {
            XYSeries series = allSeries.get(s);
            // A series without a renderer at its index is skipped here. achartengine's
            // ChartFactory instead rejects a dataset and renderer whose series counts differ.
            if (series.getItemCount() == 0 || s >= renderer.getSeriesRenderers().size()) {
                continue;
            }
            SimpleSeriesRenderer seriesRenderer = renderer.getSeriesRenderers().get(s);
            List<PointF> points = new ArrayList<>();
            for (int i = 0; i < series.getItemCount(); i++) {
                points.add(new PointF((float) (left + (series.getX(i) - minX) * xScale),
                        (float) (bottom - (series.getY(i) - minY) * yScale)));
            }
            Path line = smoothPath(points);
            XYSeriesRenderer xyRenderer = seriesRenderer instanceof XYSeriesRenderer
                    ? (XYSeriesRenderer) seriesRenderer : null;
            if (xyRenderer != null && xyRenderer.isFillBelowLine()) {
                Path fill = new Path(line);
                fill.lineTo(points.get(points.size() - 1).x, bottom);
                fill.lineTo(points.get(0).x, bottom);
                fill.close();
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(xyRenderer.getFillBelowLineColor());
                canvas.drawPath(fill, paint);
            }
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(seriesRenderer.getColor());
            paint.setStrokeWidth(xyRenderer != null ? xyRenderer.getLineWidth() : 1);
            canvas.drawPath(line, paint);
            if (xyRenderer != null && xyRenderer.getPointStyle() != null) {
                paint.setStyle(xyRenderer.isFillPoints() ? Paint.Style.FILL : Paint.Style.STROKE);
                for (PointF p : points) {
                    canvas.drawCircle(p.x, p.y, renderer.getPointSize(), paint);
                }
            }
            if (seriesRenderer.isDisplayChartValues()) {
                paint.setStyle(Paint.Style.FILL);
                paint.setTextSize(seriesRenderer.getChartValuesTextSize());
                paint.setTextAlign(Paint.Align.CENTER);
                for (int i = 0; i < points.size(); i++) {
                    double y = series.getY(i);
                    String text = y == (long) y ? String.valueOf((long) y) : String.valueOf(y);
                    canvas.drawText(text, points.get(i).x,
                            points.get(i).y - seriesRenderer.getDisplayChartValuesDistance(), paint);
                }
            }
        }

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(renderer.getXLabelsColor());
        paint.setTextSize(labelsSize);
        paint.setTextAlign(renderer.getXLabelsAlign());
        for (Map.Entry<Double, String> label : renderer.getXTextLabels().entrySet()) {
            if (label.getKey() >= minX && label.getKey() <= maxX) {
                canvas.drawText(label.getValue(), (float) (left + (label.getKey() - minX) * xScale),
                        bottom + labelsSize * 1.5f, paint);
            }
        }
        canvas.restore();
    }

    /** A line through the points, bent between them by the smoothness factor. */
    private Path smoothPath(List<PointF> points) {
        Path path = new Path();
        path.moveTo(points.get(0).x, points.get(0).y);
        int last = points.size() - 1;
        for (int i = 0; i < last; i++) {
            PointF prev = points.get(Math.max(i - 1, 0));
            PointF from = points.get(i);
            PointF to = points.get(i + 1);
            PointF next = points.get(Math.min(i + 2, last));
            path.cubicTo(from.x + (to.x - prev.x) * smoothness, from.y + (to.y - prev.y) * smoothness,
                    to.x - (next.x - from.x) * smoothness, to.y - (next.y - from.y) * smoothness,
                    to.x, to.y);
        }
        return path;
    }
}
