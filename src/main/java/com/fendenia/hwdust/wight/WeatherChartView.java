/*
 * Draws day and night temperatures as two polylines on one shared vertical scale, so heights
 * compare across both lines. onDraw finds the minimum and maximum over both arrays and the usable
 * band between the top and bottom margins. drawLine then puts point i at the centre of column i
 * and maps its value linearly into that band. The setters only store the arrays, so new data
 * appears on the next draw pass, for example after invalidate.
 */
package com.fendenia.hwdust.wight;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

/**
 * The forecast chart: the day temperatures and the night temperatures as two polylines, one point
 * per column (the columns share the width like the forecast rows above and below it), each point
 * with a dot and its value.
 */
public class WeatherChartView extends View {
    private static final int DAY_COLOR = Color.parseColor("#FFB74D");
    private static final int NIGHT_COLOR = Color.parseColor("#4FC3F7");

    /**
     * Both arrays must be non-null and non-empty for anything to be drawn; they may differ in
     * length, since each line divides the width by its own count.
     */
    private int[] tempDay;
    private int[] tempNight;
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public WeatherChartView(Context context) {
        this(context, null);
    }

    public WeatherChartView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WeatherChartView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        linePaint.setStrokeWidth(dp(2));
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12,
                getResources().getDisplayMetrics()));
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setTempDay(int[] tempDay) {
        this.tempDay = tempDay;
    }

    public void setTempNight(int[] tempNight) {
        this.tempNight = tempNight;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // If either array is missing or empty, nothing is drawn, not even the other line.
        if (tempDay == null || tempNight == null || tempDay.length == 0 || tempNight.length == 0) {
            return;
        }
        // The range covers both arrays: day values 20 to 25 and night values 10 to 15 give min 10
        // and max 25 for both lines.
        int min = Integer.MAX_VALUE;
        int max = Integer.MIN_VALUE;
        for (int t : tempDay) {
            min = Math.min(min, t);
            max = Math.max(max, t);
        }
        for (int t : tempNight) {
            min = Math.min(min, t);
            max = Math.max(max, t);
        }
        // room for the value text above the highest and below the lowest point
        float space = textPaint.getTextSize() + dp(8);
        float top = getPaddingTop() + space;
        float bottom = getHeight() - getPaddingBottom() - space;
        drawLine(canvas, tempDay, min, max, top, bottom, DAY_COLOR, true);
        drawLine(canvas, tempNight, min, max, top, bottom, NIGHT_COLOR, false);
    }

    private void drawLine(Canvas canvas, int[] temps, int min, int max, float top, float bottom,
                          int color, boolean textAbove) {
        // 300 px of content across 5 values gives 60 px columns, with points at 30, 90, 150, 210
        // and 270 px from the left padding.
        float column = (float) (getWidth() - getPaddingLeft() - getPaddingRight()) / temps.length;
        float radius = dp(3);
        linePaint.setColor(color);
        textPaint.setColor(color);
        float lastX = 0;
        float lastY = 0;
        for (int i = 0; i < temps.length; i++) {
            float x = getPaddingLeft() + column * i + column / 2;
            // Maps max to top and min to bottom: with top 40, bottom 240, min 10 and max 25, the
            // value 20 lands at 240 - 200×10/15 ≈ 106.7. When all values are equal, every point is
            // centred instead of dividing by zero.
            float y = max == min ? (top + bottom) / 2
                    : bottom - (bottom - top) * (temps[i] - min) / (max - min);
            // Each segment joins a point to the one before it, so the first point gets only a dot.
            if (i > 0) {
                canvas.drawLine(lastX, lastY, x, y, linePaint);
            }
            canvas.drawCircle(x, y, radius, linePaint);
            // Day values sit above their dots and night values below; the text baseline is its
            // bottom edge, so text below adds one text size to clear the dot.
            float textY = textAbove ? y - radius - dp(4) : y + radius + dp(4) + textPaint.getTextSize();
            canvas.drawText(temps[i] + "°", x, textY, textPaint);
            lastX = x;
            lastY = y;
        }
    }

    /**
     * Converts dp to pixels: 8 dp at density 3.0 is 24 px.
     */
    private float dp(float value) {
        return value * getResources().getDisplayMetrics().density;
    }
}
