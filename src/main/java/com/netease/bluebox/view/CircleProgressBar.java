/*
 * A custom View that draws progress as a pie or ring, clipped to a rounded rectangle or an oval,
 * and optionally shows a drawable at the center once progress reaches max. setProgress clamps the
 * value and redraws at once. setAsyncProgress instead hands a target to one background
 * ProgressTask. That task walks loadedProgress toward the target in interpolated steps and
 * publishes each value back to setProgress on the UI thread. The task and the setters share
 * targetProgress, stepCount and stepDelay. The task ends only when loadedProgress reaches max, and
 * then clears itself so the next call starts a new one.
 */
package com.netease.bluebox.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.View;

import com.netease.bluebox.R;
import unnamed.Logger;

public class CircleProgressBar extends View {
    
    private int progress = 0;
    private int max = 100;
    private int ringWidth;
    private int radius;
    private int circleColor;
    private int progressColor;
    private int cornerRadius;
    private Paint paint = new Paint();
    private Path path = new Path();
    private int shapeType = 1; // 0是圆形，1是圆角矩形
    private Drawable completeDrawable = null;
    
    /**
     * Only the three-argument constructor reads the attributes; views built with this constructor
     * or the four-argument one keep the field defaults.
     */
    public CircleProgressBar(Context context) {
        super(context);
    }
    
    public CircleProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    
    /**
     * Attributes are read by position in the CircleProgressBar styleable array. Each missing one
     * falls back to the default passed here, for example a radius of 200 px and a ring width of 0.
     */
    public CircleProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Software layer so the non-rectangular clipPath in onDraw applies on platform versions
        // where hardware canvases ignore it.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.CircleProgressBar);
        max = typedArray.getInt(5, 100);
        ringWidth = typedArray.getDimensionPixelSize(3, 0);
        radius = typedArray.getDimensionPixelSize(2, 200);
        circleColor = typedArray.getColor(0, Color.GRAY);
        progressColor = typedArray.getColor(1, Color.BLUE);
        cornerRadius = typedArray.getDimensionPixelSize(4, 0);
        completeDrawable = typedArray.getDrawable(6);
        shapeType = typedArray.getInt(8, 1);
    }
    
    @SuppressLint("NewApi")
    public CircleProgressBar(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
    }
    
    public void setProgressColor(int progressColor) {
        this.progressColor = progressColor;
    }
    
    public void setCircleColor(int circleColor) {
        this.circleColor = circleColor;
    }
    
    /**
     * Sets only fields. Nothing is redrawn until the next invalidate, for example from
     * setProgress.
     */
    public void setRadius(int ringWidth, int radius) {
        this.radius = radius;
        this.ringWidth = ringWidth;
    }
    
    /**
     * Clamped to 0..max, so with max 100, 150 becomes 100 and -5 becomes 0.
     */
    public void setProgress(int progress) {
        if (progress < 0) {
            this.progress = 0;
        } else if (progress > max) {
            this.progress = max;
        } else {
            this.progress = progress;
        }
        
        invalidate();
    }

    private ProgressTask asyncTask = null;
    private int loadedProgress = 0;
    private int targetProgress = 0;
    private int stepCount = 0;
    private int stepDelay = 0;
    
    private synchronized void resetSteps() {
        this.stepCount = 0;
    }
    
    /**
     * Each call replaces the target and delay but adds its step count to any steps the task has
     * not used yet. Only one ProgressTask exists at a time, and later calls just feed the running
     * one.
     */
    public synchronized void setAsyncProgress(int progress, int step, int stepDelay) {
        targetProgress = progress;
        stepCount += step;
        this.stepDelay = stepDelay;
        
        if (asyncTask == null) {
            asyncTask = new ProgressTask();
            asyncTask.execute(stepDelay);
        }
    }
    
    public void setType(int type) {
        this.shapeType = type;
    }

    private boolean startOriginal = false;
    public void setStartOriginal(boolean b) {
        startOriginal = b;
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        final int save = canvas.save();
        path.reset();
        
        // The clip path covers the whole view, so wedges or strokes reaching past the corners or
        // the oval are cut off.
        RectF rect = new RectF(0, 0, getWidth(), getHeight());
        if (shapeType == 1) {
            path.addRoundRect(rect, cornerRadius, cornerRadius, Path.Direction.CW);
            paint.setStyle(Paint.Style.FILL_AND_STROKE);
        } else if (shapeType == 0) {
            paint.setStyle(Paint.Style.STROKE);
            path.addOval(rect, Path.Direction.CW);
        }
        path.setFillType(Path.FillType.EVEN_ODD);
        canvas.clipPath(path);
        
        int centerX = getWidth() / 2;
        int centerY = getHeight() / 2;

        paint.setColor(circleColor);
        paint.setAntiAlias(true);
        
        // With radius 200 and ringWidth 20, the stroke is 180 px wide on an arc of radius 110
        // around the center.
        int rInnerCircle = radius - ringWidth;
        int rInnerArc = (radius + ringWidth) / 2;
        paint.setStrokeWidth(rInnerCircle);
        
        RectF oval = new RectF(centerX - rInnerArc, centerY - rInnerArc, centerX
                + rInnerArc, centerY + rInnerArc);

        if (shapeType == 1) {
            // Angles use integer math and -90 is the top of the circle. With progress 25 of 100,
            // the background arc starts at 0 and sweeps 270, and the progress wedge sweeps 90 from
            // the top.
            canvas.drawArc(oval, 360 * progress / max - 90, 360 - 360 * progress / max,
                    true, paint); // 画出圆弧
            paint.setColor(progressColor);
            canvas.drawArc(oval, -90, 360 * progress / max, true, paint); // 画出圆弧
        } else if (shapeType == 0) {
            // startOriginal moves the start of the progress arc from the top (-90) to the right
            // side (0 degrees).
            if (startOriginal) {
                canvas.drawArc(oval, 360 * progress / max, 360 - 360 * progress / max,
                        false, paint); // 画出圆弧
                paint.setColor(progressColor);
                canvas.drawArc(oval, 0 , 360 * progress / max, false, paint); // 画出圆弧
            } else {
                canvas.drawArc(oval, 360 * progress / max - 90, 360 - 360 * progress / max,
                        false, paint); // 画出圆弧
                paint.setColor(progressColor);
                canvas.drawArc(oval, -90, 360 * progress / max, false, paint); // 画出圆弧
            }
        }
        
        // Drawn only at exactly max. It keeps its intrinsic size and is centered on the view.
        if (completeDrawable != null && progress == max) {
            int w = completeDrawable.getIntrinsicWidth();
            int h = completeDrawable.getIntrinsicHeight();
            Logger.debug("CircleProgressBar", "draw drawable");
            completeDrawable.setBounds(centerX - w/2, centerY - h/2, centerX + w/2, centerY + h/2);
            completeDrawable.draw(canvas);
        }
        
        // Restoring to the saved count removes the clip, so later drawing by the parent is not
        // clipped.
        canvas.restoreToCount(save);
    }
    
    /**
     * Runs loadProgress off the UI thread. onProgressUpdate and onPostExecute run on the UI
     * thread, so setProgress and the field reset in finishLoading happen there.
     */
    class ProgressTask extends AsyncTask<Integer, Integer, Integer> {
       
        @Override
        protected Integer doInBackground(Integer... params) {
            return loadProgress(params);
        }
        
        @Override
        protected void onPostExecute(Integer result) {
            finishLoading(result);
        }
        
        @Override
        protected void onProgressUpdate(Integer... values) {
            applyProgress(values);
        }
        
        /**
         * Loops until loadedProgress reaches max, waiting for new targets in between.
         */
        protected Integer loadProgress(Integer... params) {
            while (true) {
                // do nothing when loading finished
                if (loadedProgress >= max) {
                    break;
                }
                
                int progress = targetProgress - loadedProgress;
                // The steps requested since the last pass are taken and cleared together. A target
                // that changes mid-walk is picked up on the next pass with the steps added since
                // then.
                int step = Math.max(stepCount, 1);
                resetSteps();
                // With no gap left, the task sleeps one stepDelay and checks again for a new
                // target.
                if (progress == 0) {
                    // wait new progress coming
                    try {
                        Thread.sleep(stepDelay);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } else {
                    // step update, wait to show smooth transition
                    for (int i = 1; i <= step; i++) {
                        // Integer interpolation: going from 20 to 60 in 4 steps publishes 30, 40,
                        // 50 and 60. A step count of 0 publishes the target in one step.
                        publishProgress(loadedProgress + progress * i / step);
                        try {
                            Thread.sleep(stepDelay);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    // Adds the whole gap once the steps are published. A lower target walks down
                    // the same way, for example 60 to 40 in 2 steps publishes 50 and then 40.
                    loadedProgress += progress;
                }
            }
            return 0;
        }
        
        protected void applyProgress(Integer... values) {
            // Goes through setProgress, so published values are clamped to 0..max and the view is
            // invalidated.
            setProgress(values[0]);
        }
        
        /**
         * The field is cleared and the progress reset so the next setAsyncProgress can start a
         * fresh task.
         */
        protected void finishLoading(Integer result) {
            cancel(true);
            asyncTask = null;
            loadedProgress = 0;
        }
    }
}
