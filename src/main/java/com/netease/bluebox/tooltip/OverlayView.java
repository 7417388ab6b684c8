/*
 * Draws a translucent black layer over its whole area with a see-through hole around an anchor
 * view, padded on each side and cut as a rectangle or an oval. The layer is painted once into a
 * cached bitmap by updateMask and then copied to the canvas on each draw. The dirty flag is set at
 * construction and after every layout, so the next draw rebuilds the bitmap at the current
 * measured size and anchor position.
 */
package com.netease.bluebox.tooltip;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.view.View;

import unnamed.ViewBoundsUtil;

@SuppressLint("ViewConstructor")
public class OverlayView extends View {

    private Bitmap maskBitmap;
    private View anchorView;
    private boolean dirty = true;

    private final float padding;
    private final int shape;

    public OverlayView(Context context, View anchorView, int shape, float padding) {
        super(context);
        this.anchorView = anchorView;
        this.padding = padding;
        this.shape = shape;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        if (dirty) {
            updateMask();
        }

        canvas.drawBitmap(maskBitmap, 0, 0, null);
    }

    private void updateMask() {

        final int width = getMeasuredWidth();
        final int height = getMeasuredHeight();

        // Before measurement the size is zero, so no bitmap is made and the dirty flag stays set
        // for a later draw to try again.
        if (width <= 0 || height <= 0) {
            return;
        }

        // The old mask is recycled before it is replaced, because each rebuild allocates a new
        // full-size bitmap.
        if (maskBitmap != null && !maskBitmap.isRecycled()) {
            maskBitmap.recycle();
        }

        maskBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas overlayCanvas = new Canvas(maskBitmap);

        RectF outerRectangle = new RectF(0, 0, width, height);

        Paint eraser = new Paint(Paint.ANTI_ALIAS_FLAG);
        eraser.setColor(0xFF000000);
        eraser.setAntiAlias(true);
        // Alpha 120 of 255 leaves the black layer about 47 percent opaque.
        eraser.setAlpha(120);

        overlayCanvas.drawRect(outerRectangle, eraser);

        eraser.setColor(0x00000000);
        // SRC_OUT keeps the source only where the destination is empty. The source here is fully
        // transparent, so drawing it over the dark layer sets those pixels to alpha zero and cuts
        // the hole.
        eraser.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT));

        RectF anchorBound = ViewBoundsUtil.getViewBounds(anchorView);
        RectF selfBound = ViewBoundsUtil.getViewBounds(this);

        // Subtracting this view's bounds from the anchor's moves the anchor into this view's
        // canvas. For example, anchor left 200, overlay left 0 and padding 10 give a hole from x
        // 190 to 210 plus the anchor width.
        final float initialViewX = anchorBound.left - selfBound.left;
        final float initialViewY = anchorBound.top - selfBound.top;

        RectF eraserBounds = new RectF(
                initialViewX - padding,
                initialViewY - padding,
                initialViewX + anchorView.getMeasuredWidth() + padding,
                initialViewY + anchorView.getMeasuredHeight() + padding
        );

        // shape 1 cuts a rectangle, anything else an oval
        if (shape == 1) {
            overlayCanvas.drawRect(eraserBounds, eraser);
        } else {
            overlayCanvas.drawOval(eraserBounds, eraser);
        }

        dirty = false;
    }

    @Override
    public boolean isInEditMode() {
        return true;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        dirty = true;
    }

    public void setAnchorView(View anchorView) {
        this.anchorView = anchorView;
        invalidate();
    }
}
