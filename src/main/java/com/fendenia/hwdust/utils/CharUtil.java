/*
 * Builds a smoothed line chart view with AChartEngine from a list of values and a list of x-axis
 * labels. One renderer sets the visible window, pan limits, y-axis bounds and label styling. A
 * single series plots each value at its list index, so it lines up with the label placed at that
 * same index.
 */
package com.fendenia.hwdust.utils;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import com.fendenia.hwdust.R;

import java.util.ArrayList;
import java.util.Collections;

import org.achartengine.ChartFactory;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

//用于折线图表的构建
public class CharUtil {
    /**
     * @param context        运行环境的上下文
     * @param lists          数据源
     * @param time           数据源
     * @return view 可添加到界面的view
     */
    public static View getLineChartView(Context context, ArrayList<Double> lists, ArrayList<String> time, String type) {
        XYMultipleSeriesRenderer mMultipleSeriesRenderer = new XYMultipleSeriesRenderer();
        mMultipleSeriesRenderer.setBackgroundColor(Color.parseColor("#00000000"));
        mMultipleSeriesRenderer.setApplyBackgroundColor(false);
        mMultipleSeriesRenderer.setMarginsColor(Color.parseColor("#ffffff"));
        mMultipleSeriesRenderer.setOrientation(XYMultipleSeriesRenderer.Orientation.HORIZONTAL);
        mMultipleSeriesRenderer.setPanEnabled(true, false);
        // The first window spans x from -1 to 6, and panning is horizontal only, limited to
        // between -3 and the number of labels.
        mMultipleSeriesRenderer.setXAxisMin(-1);
        mMultipleSeriesRenderer.setXAxisMax(6);
        mMultipleSeriesRenderer.setPanLimits(new double[]{-3, time.size(), 0, 0});
        if (time.size() > 6) {
            // With more than six labels the window moves to the last eight positions, e.g. 10
            // labels show x from 2 to 10; the 0,0 y part here is replaced by the y bounds set
            // below.
            mMultipleSeriesRenderer.setRange(new double[]{time.size() - 8, time.size(), 0, 0});
        }

        //设置边距大小
        if (lists.size() > 4) {
            // Four points or fewer get a 150 left margin, and larger lists get none.
            mMultipleSeriesRenderer.setMargins(new int[]{0, 0, 0, 0});
        } else {
            mMultipleSeriesRenderer.setMargins(new int[]{0, 150, 0, 0});
        }

        // 设置Y轴最小值，最大值
        Double min = Collections.min(lists);
        // lists must be non-empty, since Collections.min just above and max here throw
        // NoSuchElementException on an empty list.
        Double max = Collections.max(lists);
        // Below 1 the axis runs from 0 to max + 0.1, below 20 from 0 to max + 5, and otherwise
        // from min - 20 to max + 20; e.g. values from 30 to 80 give an axis from 10 to 100.
        if (max < 1) {
            mMultipleSeriesRenderer.setYAxisMin(0);
            mMultipleSeriesRenderer.setYAxisMax(max + 0.1);
        } else if (max < 20) {
            mMultipleSeriesRenderer.setYAxisMin(0);
            mMultipleSeriesRenderer.setYAxisMax(max + 5);
        } else {
            mMultipleSeriesRenderer.setYAxisMin(min - 20);
            mMultipleSeriesRenderer.setYAxisMax(max + 20);
        }
        // Zero automatic x labels leaves only the text labels added from time below.
        mMultipleSeriesRenderer.setXLabels(0);
        // 不允许放大和缩小图表
        mMultipleSeriesRenderer.setZoomEnabled(false, false);
        // 点的大小
        mMultipleSeriesRenderer.setPointSize(4f);

        // 设置y轴坐标
        mMultipleSeriesRenderer.clearYTextLabels();
        Paint.Align align = mMultipleSeriesRenderer.getYAxisAlign(0);
        mMultipleSeriesRenderer.setYLabelsAlign(align);
        // Y labels are drawn transparent, as are the axes further down, so only the point values
        // and the x labels are visible.
        mMultipleSeriesRenderer.setYLabelsColor(0, Color.TRANSPARENT);
        // 不显示图例
        mMultipleSeriesRenderer.setShowLegend(false);
        mMultipleSeriesRenderer.setLegendHeight(0);
        // 表格标签字符大小
        mMultipleSeriesRenderer.setLabelsTextSize(context.getResources().getDimension(R.dimen.text_one_zone));
        // 设置X轴标签颜色
        mMultipleSeriesRenderer.setXLabelsColor(Color.GRAY);
        // 设置坐标轴颜色
        mMultipleSeriesRenderer.setAxesColor(Color.TRANSPARENT);
        mMultipleSeriesRenderer.setXLabelsAlign(Paint.Align.CENTER);
        // 设置X坐标轴参数
        for (int i = 0; i < time.size(); i++) {
            mMultipleSeriesRenderer.addXTextLabel(i, time.get(i));
        }

        XYMultipleSeriesDataset mDataset = new XYMultipleSeriesDataset();
        XYSeries mXYSeries = new XYSeries("PM2.5");

        for (int i = 0; i < lists.size(); i++) {
            // The string round trip only turns i into a double, and the index matches the label
            // index from time, so lists and time must be in the same order.
            mXYSeries.add(Double.valueOf("" + i), lists.get(i));
        }
        XYSeriesRenderer seriesRenderer = new XYSeriesRenderer();

        // 是否填充线以下区域
        seriesRenderer.setFillBelowLine(true);
        // 设置折线颜色
        seriesRenderer.setColor(Color.parseColor("#008EC2"));
        // 设置填充线以下区域的颜色
        seriesRenderer.setFillBelowLineColor(Color.parseColor("#e1f0f7"));
        // 设置线的宽度
        seriesRenderer.setLineWidth(2f);
        // 设置显示折线每个X轴点的显示数值
        seriesRenderer.setDisplayChartValues(true);
        //设置表格标签字符大小，用于显示数值大小
        seriesRenderer.setChartValuesTextSize(context.getResources().getDimension(R.dimen.text_one_zone));
        // 设置数值和折线每个点的距离
        seriesRenderer.setDisplayChartValuesDistance(10);
        // 设置折线每个点的样式
        seriesRenderer.setPointStyle(PointStyle.CIRCLE);
        // 设置折线每个点是否填充
        seriesRenderer.setFillPoints(true);
        mDataset.addSeries(mXYSeries);
        mMultipleSeriesRenderer.addSeriesRenderer(seriesRenderer);

        // 0.15 is the smoothness passed to the cubic line chart.
        return ChartFactory.getCubeLineChartView(context, mDataset, mMultipleSeriesRenderer, 0.15f);
    }
}
