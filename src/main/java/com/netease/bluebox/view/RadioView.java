/*
 * Draws a radar chart on a Canvas. onDraw puts five default entries into the data map when it is
 * empty, copies up to count map entries into the values and labels arrays, and draws one polygon
 * ring for each entry in levels, with spokes from the centre. It then plots each value as a dot
 * and fills the polygon through them. computeX and computeY turn an angle, measured clockwise from
 * straight up, and a radius into pixel coordinates around the fixed point (center, center). The
 * lastX, lastY, prevX and prevY fields carry points between loop iterations and between drawLevel
 * and onDraw; setMap and setCount change what the next draw reads.
 */
package com.netease.bluebox.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.netease.bluebox.R;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 雷达图
 */
public class RadioView extends View {

    /**
     * onDraw divides 360 by this, so it must be above zero. Change it through setCount so the
     * arrays are resized with it.
     */
    private int count = 5;// 边的个数
    /**
     * Ring radii in pixels, drawn innermost first. Values use the same unit, so a value of 300
     * lands on the third ring.
     */
    private int[] levels = { 100, 200, 300, 400, 500 };// 设置等级
    /**
     * Equals the outermost ring radius (500) and is used as both the x and y pixel coordinate of
     * the centre, whatever the view's size. drawLevel also compares against it so that labels are
     * drawn only on the outer ring.
     */
    private int center = levels[levels.length - 1]; // 中心点坐标
    private Paint linePaint;//边线画笔
    private Paint areaPaint;//填充画笔
    private Paint dotPaint;//点画笔
    private Paint textPaint; //文字画笔
    /**
     * Last computed point. prevX and prevY hold the point before it, so drawLevel can join
     * neighbouring vertices.
     */
    private double lastX;
    private double lastY;
    private double prevX;
    private double prevY;
    /**
     * Sized from count at construction; setCount resizes values and labels.
     */
    private int[] values = new int[count];//分值（点坐标）
    private String[] labels = new String[count];//label

    public RadioView(Context context) {
        super(context);
        initPaints();
    }

    public RadioView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    public RadioView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPaints();
    }

    private void initPaints() {
        linePaint = new Paint();
        linePaint.setColor(Color.BLACK);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(3);

        textPaint = new Paint();
        textPaint.setColor(Color.BLACK);
        textPaint.setTextSize(25f);

        dotPaint = new Paint();
        dotPaint.setColor(Color.parseColor("#3F51B5"));
        dotPaint.setStyle(Paint.Style.FILL);

        areaPaint = new Paint();
        areaPaint.setAntiAlias(true);
        areaPaint.setColor(getResources().getColor(R.color.new_color_4));
        areaPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        areaPaint.setAlpha(80);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Integer division happens before widening to double: for count 5 the step is 72 degrees,
        // so vertex k sits at 72 * k.
        double angle = 360 / count;  //平分角度

        // These five default entries are written only when the current map is empty.
        if (data.isEmpty()) {
            data.put("语文", 200);
            data.put("数学", 300);
            data.put("外语", 320);
            data.put("文科", 450);
            data.put("理科", 270);
        }

        // Slots past the number of map entries keep what they held before, which is 0 and null on
        // a fresh array. Null labels are skipped when text is drawn.
        int i = 0;
        // Copies entries in insertion order, up to count entries.
        for (Map.Entry<String, Integer> entry : data.entrySet()) {
            if (i >= count) {
                break;
            }
            String key = entry.getKey();
            Integer value = entry.getValue();
            values[i] = value;
            labels[i] = key;
            i++;
        }

        // 绘制各等级的等分线
        for (int j = 0; j < levels.length; j++) {
            drawLevel(canvas, angle, levels[j]);
        }
        // 绘制点并且填充
        Path start = new Path();
        start.reset();
        // Each value becomes a dot and a path vertex at the same angle as ring vertex k. Filling
        // the path closes the shape back to the first dot.
        for (int k = 0; k < values.length; k++) {
            lastX = computeX(angle * k, values[k]);
            lastY = computeY(angle * k, values[k]);

            canvas.drawCircle((float) lastX, (float) lastY, 10, dotPaint);
            if (k == 0) {
                start.moveTo((float) lastX, (float) lastY);// 移动到一个位置
            } else {
                start.lineTo((float) lastX, (float) lastY);// 连线到该位置
            }
            prevX = lastX;
            prevY = lastY;
        }
        // areaPaint has alpha 80, so the rings and spokes drawn earlier show through the filled
        // area.
        canvas.drawPath(start, areaPaint);
    }

    /**
     * 绘制等分线
     */
    private void drawLevel(Canvas canvas, double angle, double level) {
        // For each vertex this draws a dot, a spoke from the centre, and an edge to the previous
        // vertex from i = 1 on. The last vertex also gets an edge back to vertex 0, which closes
        // the ring.
        for (int i = 0; i < count; i++) {
            Paint levelPointPaint = new Paint();
            levelPointPaint.setColor(Color.BLACK);  //设置点颜色
            levelPointPaint.setStyle(Paint.Style.FILL);
            lastX = computeX(i * angle, level);
            lastY = computeY(i * angle, level);
            canvas.drawPoint((float) lastX, (float) lastY, levelPointPaint);
            // 绘制从中心点向每一个点的连线
            canvas.drawLine(center, center, (float) lastX, (float) lastY, linePaint);
            // 绘制相邻两点间的连线
            if (i > 0) {
                // At i = 0, prevX and prevY still hold a point from the previous ring or from
                // onDraw, which is why this edge waits for i > 0.
                canvas.drawLine((float) prevX, (float) prevY, (float) lastX, (float) lastY, linePaint);
            }
            // 绘制最后一个点与第一个点的连线
            if (i == count - 1) {
                canvas.drawLine((float) lastX, (float) lastY, (float) computeX(0, level), (float) computeY(0, level), linePaint);
            }
            prevX = lastX;
            prevY = lastY;
            // Labels go only on the outer ring, offset 20 px left of and 20 px below its vertex.
            if (level == center && labels[i] != null)
                canvas.drawText(labels[i], (float) (prevX - 20), (float) (prevY + 20), textPaint);
        }
    }
    /**
     * 将角度换算为所在象限内与坐标轴的夹角
     */
    private double reduceAngle(double angle) {
        // Returns the angle between the direction and the horizontal axis: 72 gives 18 and 144
        // gives 54. Angles outside 0 to 360 come back unchanged.
        if (angle >= 0 && angle <= 90) {
            angle = 90 - angle;
        } else if (angle > 90 && angle <= 180) {
            angle = angle - 90;
        } else if (angle > 180 && angle <= 270) {
            angle = 270 - angle;
        } else if (angle > 270 && angle <= 360) {
            angle = angle - 270;
        }
        return angle;
    }

    /**
     * 获取角度所在的象限
     */
    private int quadrant(double angle) {
        int quadrant = 0;
        // Quadrants run clockwise from the top: 1 covers up to 90 (top to right), 2 up to 180, 3
        // up to 270 and 4 up to 360. Any other angle gives 0.
        if (angle >= 0 && angle <= 90) {
            quadrant = 1; // 第一象限
        } else if (angle > 90 && angle <= 180) {
            quadrant = 2; // 第二象限
        } else if (angle > 180 && angle <= 270) {
            quadrant = 3; // 第三象限
        } else if (angle > 270 && angle <= 360) {
            quadrant = 4; // 第四象限
        }
        return quadrant;
    }

    /**
     * 计算某个角度某个level对应的x坐标
     */
    private double computeX(double angle, double level) {
        // Trace for angle 72 and level 100: reduced is 18, r0 = 100 * cos 18° ≈ 95.1 and the
        // quadrant is 1, so x ≈ 595.1. Quadrants 3 and 4 subtract r0 to land left of centre, and
        // quadrant 0 leaves x at 0.
        double reduced = reduceAngle(angle);
        double x = 0;
        double r0 = level * Math.cos(reduced / 180 * Math.PI);
        int quadrant = quadrant(angle);
        switch (quadrant) {
            case 1:
                x = center + r0;
                break;
            case 2:
                x = center + r0;
                break;
            case 3:
                x = center - r0;
                break;
            case 4:
                x = center - r0;
                break;
        }
        return x;
    }

    /**
     * 计算某个角度某个level对应的y坐标
     */
    private double computeY(double angle, double level) {
        // Screen y grows downward, so quadrants 1 and 4 subtract r0 to move up. For angle 72 and
        // level 100, r0 ≈ 30.9 and y ≈ 469.1.
        double reduced = reduceAngle(angle);
        double y = 0;
        double r0 = level * Math.sin(reduced / 180 * Math.PI);
        int quadrant = quadrant(angle);
        switch (quadrant) {
            case 1:
                y = center - r0;
                break;
            case 2:
                y = center + r0;
                break;
            case 3:
                y = center + r0;
                break;
            case 4:
                y = center - r0;
                break;
        }
        return y;
    }

    /**
     * The insertion order of this map decides which vertex each entry takes, starting at the top
     * and going clockwise.
     */
    LinkedHashMap<String, Integer> data = new LinkedHashMap<String, Integer>();

    /**
     * The map is kept by reference, and onDraw writes its own fixed entries into it only when it is empty.
     */
    public void setMap(LinkedHashMap<String, Integer> data) {
        this.data = data;
    }

    /**
     * The arrays are replaced with empty ones, and onDraw refills them from the map on the next
     * draw.
     */
    public void setCount(int count) {
        this.count = count;
        values = new int[count];
        labels = new String[count];
    }

}
