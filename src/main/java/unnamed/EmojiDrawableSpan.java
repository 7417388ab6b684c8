/*
 * Draws an emoji drawable resource as a text span scaled to a fixed pixel height and centred
 * within a given line height. getDrawable loads the resource once, derives its width from its
 * aspect ratio, and sets bounds offset by half the free line space. draw reads those bounds
 * through a weak-reference lookup, then translates the canvas so the drawable sits at the bottom
 * or centred on the line.
 */
package unnamed;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.style.DynamicDrawableSpan;

import java.lang.ref.WeakReference;

class EmojiDrawableSpan extends DynamicDrawableSpan {

    private final Context context;
    private final int resId;
    private final int size;

    private int width;
    private int height;
    private final int lineHeight;
    private int verticalOffset;

    private Drawable cachedDrawable;
    private WeakReference<Drawable> drawableRef;


    public EmojiDrawableSpan(Context context, int resId, int size,
                             int verticalAlignment, int lineHeight) {
        super(verticalAlignment);
        this.context = context;
        this.resId = resId;
        this.size = size;
        this.height = size;
        this.width = size;
        this.lineHeight = lineHeight;
    }

    @Override
    public Drawable getDrawable() {

        if (this.cachedDrawable == null) {
            try {
                this.cachedDrawable = this.context.getResources().getDrawable(this.resId);
                this.height = this.size;
                // Width keeps the aspect ratio with integer division: size 40 and a 72x64
                // intrinsic drawable give 40*72/64 = 45.
                this.width = (this.height * this.cachedDrawable.getIntrinsicWidth()
                        / this.cachedDrawable.getIntrinsicHeight());
                // With lineHeight 60 and height 40, the offset is 10 and the bounds become (0, 10,
                // 45, 50). Any exception during loading leaves cachedDrawable null.
                this.verticalOffset = (this.lineHeight - this.height) / 2;
                this.cachedDrawable.setBounds(0, this.verticalOffset, this.width,
                        this.verticalOffset + this.height);
            } catch (Exception ignored) {
            }
        }

        return this.cachedDrawable;
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y,
                     int bottom, Paint paint) {
        Drawable drawable = resolveDrawable();
        canvas.save();

        int transY = bottom - drawable.getBounds().bottom;
        // For baseline alignment the span is centred: with top 0 and bottom 60, transY = 30 - 20 -
        // 10 = 0, so bounds 10..50 place the drawable in the middle.
        if (mVerticalAlignment == ALIGN_BASELINE) {
            transY = (bottom - top) / 2 + top - (drawable.getBounds().bottom - drawable.getBounds().top) / 2 - verticalOffset;
        }

        canvas.translate(x, transY);
        drawable.draw(canvas);
        canvas.restore();
    }

    /**
     * When the weak reference is empty, getDrawable is called, which returns the cached instance
     * after the first load.
     */
    private Drawable resolveDrawable() {
        if (drawableRef == null || drawableRef.get() == null) {
            drawableRef = new WeakReference<>(getDrawable());
        }
        return drawableRef.get();
    }
}
