// Stand-in for MPAndroidChart's RadarChart (com.github.mikephil.charting, not served by any registry): a
// plain view drawing a radar chart: the web (spokes, inner rings and outer rim) for the Y axis range, one
// polygon per data set (its line, and its fill when enabled) and the X axis labels at the corners.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.RadarData;
import com.github.mikephil.charting.interfaces.datasets.IRadarDataSet;

public class RadarChart extends View {

    private final XAxis xAxis = new XAxis();
    private final YAxis yAxis = new YAxis();
    private final Description description = new Description();
    private final Legend legend = new Legend();
    private final Paint webPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint dataPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private RadarData data;
    private float webLineWidth = 2.5f, webLineWidthInner = 1.5f, webLineWidthOuter = 2.5f;
    private int webColor = Color.rgb(122, 122, 122), webColorInner = Color.rgb(122, 122, 122);
    private int webColorOuter = Color.rgb(122, 122, 122);
    private int webAlpha = 150;
    private boolean drawMarkers = true;
    private boolean rotationEnabled = true;
    private boolean touchEnabled = true;

    public RadarChart(Context context) {
        super(context);
    }

    public RadarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RadarChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    protected void init() {
        setWillNotDraw(false);
    }

    public void setWebLineWidth(float width) {
        webLineWidth = width;
    }

    public void setWebColor(int color) {
        webColor = color;
    }

    public void setWebLineWidthInner(float width) {
        webLineWidthInner = width;
    }

    public void setWebColorInner(int color) {
        webColorInner = color;
    }

    public void setWebLineWidthOuter(float width) {
        webLineWidthOuter = width;
    }

    public void setWebColorOuter(int color) {
        webColorOuter = color;
    }

    public void setWebAlpha(int alpha) {
        webAlpha = alpha;
    }

    /** Markers show the value of a touched corner; none is drawn by this stand-in. */
    public void setDrawMarkers(boolean enabled) {
        drawMarkers = enabled;
    }

    /** Rotating the web by dragging is not done by this stand-in either. */
    public void setRotationEnabled(boolean enabled) {
        rotationEnabled = enabled;
    }

    public void setTouchEnabled(boolean enabled) {
        touchEnabled = enabled;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches go only to View here. MPAndroidChart passes them to its chart touch listener for
        // highlighting and rotating.
        return touchEnabled && super.onTouchEvent(event);
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getYAxis() {
        return yAxis;
    }

    /**
     * The description is returned so callers can set it, but it is never drawn here, unlike
     * MPAndroidChart, which draws an enabled description in a corner of the chart.
     */
    public Description getDescription() {
        return description;
    }

    public Legend getLegend() {
        return legend;
    }

    public void setData(RadarData data) {
        this.data = data;
        invalidate();
    }

    private float dp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    private float cornerX(float cx, float radius, int corner, int corners) {
        return cx + (float) (radius * Math.sin(2 * Math.PI * corner / corners));
    }

    private float cornerY(float cy, float radius, int corner, int corners) {
        return cy - (float) (radius * Math.cos(2 * Math.PI * corner / corners));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int corners = data == null ? 0 : data.getMaxEntryCount();
        // With no data, or fewer than three corners, nothing at all is drawn. MPAndroidChart
        // instead draws its no-data text when the data is null.
        if (corners < 3) {
            return;
        }
        float textSize = dp(xAxis.getTextSize());
        float labelRoom = xAxis.isEnabled() && xAxis.isDrawLabelsEnabled() ? textSize * 2.5f : 0;
        float cx = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
        float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        float radius = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
                getHeight() - getPaddingTop() - getPaddingBottom()) / 2f - labelRoom;
        if (radius <= 0) {
            return;
        }
        float min = yAxis.getAxisMinimum();
        float range = Math.max(1e-6f, yAxis.getAxisMaximum() - min);

        // spokes
        webPaint.setStyle(Paint.Style.STROKE);
        webPaint.setStrokeWidth(webLineWidth);
        webPaint.setColor(webColor);
        webPaint.setAlpha(webAlpha);
        for (int i = 0; i < corners; i++) {
            canvas.drawLine(cx, cy, cornerX(cx, radius, i, corners), cornerY(cy, radius, i, corners), webPaint);
        }
        // rings: one per Y label step; the last one is the outer rim
        int steps = yAxis.getLabelCount() - 1;
        for (int step = 1; step <= steps; step++) {
            boolean outer = step == steps;
            webPaint.setStrokeWidth(outer ? webLineWidthOuter : webLineWidthInner);
            webPaint.setColor(outer ? webColorOuter : webColorInner);
            if (!outer) {
                webPaint.setAlpha(webAlpha);
            }
            canvas.drawPath(polygon(cx, cy, radius * step / steps, corners, null, min, range), webPaint);
        }

        // data sets
        for (IRadarDataSet set : data.getDataSets()) {
            Path path = polygon(cx, cy, radius, corners, set, min, range);
            if (set.isDrawFilledEnabled()) {
                Drawable fill = set.getFillDrawable();
                if (fill != null) {
                    int save = canvas.save();
                    canvas.clipPath(path);
                    fill.setBounds(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(),
                            getHeight() - getPaddingBottom());
                    fill.draw(canvas);
                    canvas.restoreToCount(save);
                } else {
                    dataPaint.setStyle(Paint.Style.FILL);
                    dataPaint.setColor(set.getColor());
                    dataPaint.setAlpha(85);
                    canvas.drawPath(path, dataPaint);
                }
            }
            dataPaint.setStyle(Paint.Style.STROKE);
            dataPaint.setColor(set.getColor());
            dataPaint.setStrokeWidth(dp(set.getLineWidth()));
            canvas.drawPath(path, dataPaint);
            if (set.isDrawValuesEnabled()) {
                textPaint.setTextSize(textSize);
                textPaint.setColor(set.getColor());
                textPaint.setTextAlign(Paint.Align.CENTER);
                for (int i = 0; i < set.getEntryCount(); i++) {
                    float r = radius * (set.getEntryForIndex(i).getValue() - min) / range;
                    // Values are written with String.valueOf, not through the data set's value
                    // formatter as MPAndroidChart does.
                    canvas.drawText(String.valueOf(set.getEntryForIndex(i).getValue()),
                            cornerX(cx, r, i, corners), cornerY(cy, r, i, corners) - textSize / 2, textPaint);
                }
            }
        }

        // corner labels (a label may hold several lines)
        if (xAxis.isEnabled() && xAxis.isDrawLabelsEnabled()) {
            textPaint.setTextSize(textSize);
            textPaint.setColor(xAxis.getTextColor());
            textPaint.setTextAlign(Paint.Align.CENTER);
            for (int i = 0; i < corners; i++) {
                String[] lines = xAxis.getFormattedLabel(i).split("\n");
                float labelRadius = radius + textSize * (0.5f + lines.length / 2f);
                float x = cornerX(cx, labelRadius, i, corners) + dp(xAxis.getXOffset());
                float y = cornerY(cy, labelRadius, i, corners) + dp(xAxis.getYOffset())
                        - (lines.length - 1) * textSize / 2;
                for (String line : lines) {
                    canvas.drawText(line, x, y + textSize / 3, textPaint);
                    y += textSize;
                }
            }
        }

        // legend: each labelled set's colour and label
        if (legend.isEnabled()) {
            float legendSize = dp(legend.getTextSize());
            float x = getPaddingLeft();
            float y = getHeight() - getPaddingBottom() - legendSize / 2;
            textPaint.setTextSize(legendSize);
            textPaint.setColor(legend.getTextColor());
            textPaint.setTextAlign(Paint.Align.LEFT);
            for (IRadarDataSet set : data.getDataSets()) {
                if (set.getLabel() == null) {
                    continue;
                }
                dataPaint.setStyle(Paint.Style.FILL);
                dataPaint.setColor(set.getColor());
                canvas.drawRect(x, y - legendSize, x + legendSize, y, dataPaint);
                x += legendSize * 1.5f;
                canvas.drawText(set.getLabel(), x, y, textPaint);
                x += textPaint.measureText(set.getLabel()) + legendSize;
            }
        }
    }

    /** The polygon of a data set (or, for set null, of the ring at radius). */
    private Path polygon(float cx, float cy, float radius, int corners, IRadarDataSet set, float min, float range) {
        Path path = new Path();
        for (int i = 0; i < corners; i++) {
            float r = radius;
            if (set != null) {
                float value = i < set.getEntryCount() ? set.getEntryForIndex(i).getValue() : min;
                r = radius * Math.max(0f, Math.min(1f, (value - min) / range));
            }
            float x = cornerX(cx, r, i, corners);
            float y = cornerY(cy, r, i, corners);
            if (i == 0) {
                path.moveTo(x, y);
            } else {
                path.lineTo(x, y);
            }
        }
        path.close();
        return path;
    }
}
