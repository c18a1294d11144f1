/*
 * Stand-in for MPAndroidChart 2.x's BarChart: a plain view that draws the bars of its BarData in
 * their colours, from zero up, each in the slot of its x index with that x label under it (and its
 * value just inside its top when the set draws values). All slots share the width, unless
 * setVisibleXRangeMaximum(n) was called with fewer than the label count: then n slots fill the
 * width and a horizontal drag scrolls the rest into view.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;

/**
 * MPAndroidChart's chart also draws axes, grid lines and a legend; this view draws none of them.
 */
public class BarChart extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private BarData data;
    private float visibleXRangeMaximum;
    private float scrollOffset;
    private float lastTouchX;

    public BarChart(Context context) {
        super(context);
    }

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setData(BarData data) {
        this.data = data;
        scrollOffset = 0;
    }

    public void setVisibleXRangeMaximum(float maxXRange) {
        this.visibleXRangeMaximum = maxXRange;
        scrollOffset = Math.min(scrollOffset, maxScroll());
    }

    private int slotCount() {
        return data == null ? 0 : data.getXVals().size();
    }

    private float slotWidth() {
        float visible = slotCount();
        if (visibleXRangeMaximum > 0 && visibleXRangeMaximum < visible) {
            visible = visibleXRangeMaximum;
        }
        return getWidth() / Math.max(visible, 1);
    }

    private float maxScroll() {
        return Math.max(0, slotCount() * slotWidth() - getWidth());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (data == null) {
            return;
        }
        float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 10, getResources().getDisplayMetrics());
        float plotTop = textSize;
        float plotBottom = getHeight() - textSize * 2;
        float min = 0;
        float max = 0;
        for (BarDataSet set : data.getDataSets()) {
            for (BarEntry entry : set.getYVals()) {
                min = Math.min(min, entry.getVal());
                max = Math.max(max, entry.getVal());
            }
        }
        if (max == min) {
            max = min + 1;
        }
        float scale = (plotBottom - plotTop) / (max - min);
        float zeroY = plotBottom + min * scale;
        float slot = slotWidth();
        int setCount = Math.max(data.getDataSets().size(), 1);
        float barWidth = slot * 0.8f / setCount;

        canvas.save();
        canvas.translate(-scrollOffset, 0);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(textSize);
        paint.setTextAlign(Paint.Align.CENTER);
        for (int s = 0; s < data.getDataSets().size(); s++) {
            BarDataSet set = data.getDataSets().get(s);
            for (int i = 0; i < set.getYVals().size(); i++) {
                BarEntry entry = set.getYVals().get(i);
                float left = entry.getXIndex() * slot + slot * 0.1f + s * barWidth;
                float top = zeroY - entry.getVal() * scale;
                paint.setColor(set.getColor(i));
                canvas.drawRect(left, Math.min(top, zeroY), left + barWidth, Math.max(top, zeroY), paint);
                if (set.isDrawValuesEnabled()) {
                    float val = entry.getVal();
                    String text = val == (long) val ? String.valueOf((long) val) : String.valueOf(val);
                    paint.setColor(set.getValueTextColor());
                    // The value sits just inside the bar's top. MPAndroidChart by default draws it
                    // above the bar.
                    canvas.drawText(text, left + barWidth / 2, top + textSize, paint);
                }
            }
        }
        paint.setColor(Color.GRAY);
        for (int i = 0; i < data.getXVals().size(); i++) {
            canvas.drawText(data.getXVals().get(i), i * slot + slot / 2, plotBottom + textSize * 1.5f, paint);
        }
        canvas.restore();
    }

    /**
     * Only drag-scrolling is handled here. MPAndroidChart's chart also zooms on a pinch and
     * highlights a tapped bar by default.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastTouchX = event.getX();
                if (maxScroll() > 0 && getParent() != null) {
                    // a horizontal drag scrolls the bars, not the page
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                scrollOffset = Math.max(0, Math.min(maxScroll(), scrollOffset + lastTouchX - event.getX()));
                lastTouchX = event.getX();
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(false);
                }
                return true;
        }
        return super.onTouchEvent(event);
    }
}
