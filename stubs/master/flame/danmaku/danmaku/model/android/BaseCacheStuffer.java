// Stand-in for DanmakuFlameMaster (master.flame.danmaku, not served by any registry): measures and draws a danmaku's text (every line, with its
// shadow, and its border when it has a border colour); the Proxy hears when one is drawn first and
// when it is dropped.
package master.flame.danmaku.danmaku.model.android;

import android.graphics.Canvas;
import android.graphics.Paint;

import master.flame.danmaku.danmaku.model.BaseDanmaku;

public abstract class BaseCacheStuffer {

    public interface Proxy {

        void prepareDrawing(BaseDanmaku danmaku, boolean fromWorkerThread);

        void releaseResource(BaseDanmaku danmaku);
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    protected String[] linesOf(BaseDanmaku danmaku) {
        if (danmaku.lines != null) {
            return danmaku.lines;
        }
        return new String[]{danmaku.text == null ? "" : danmaku.text.toString()};
    }

    public float measureWidth(BaseDanmaku danmaku) {
        paint.setTextSize(danmaku.textSize);
        float width = 0;
        for (String line : linesOf(danmaku)) {
            width = Math.max(width, paint.measureText(line));
        }
        return width;
    }

    public float measureHeight(BaseDanmaku danmaku) {
        paint.setTextSize(danmaku.textSize);
        return linesOf(danmaku).length * paint.getFontSpacing();
    }

    public void drawDanmaku(Canvas canvas, BaseDanmaku danmaku, float left, float top) {
        paint.setTextSize(danmaku.textSize);
        paint.setColor(danmaku.textColor);
        if (danmaku.shadowColor != 0) {
            paint.setShadowLayer(2f, 1f, 1f, danmaku.shadowColor);
        } else {
            paint.clearShadowLayer();
        }
        float y = top - paint.ascent();
        for (String line : linesOf(danmaku)) {
            canvas.drawText(line, left, y, paint);
            y += paint.getFontSpacing();
        }
        if (danmaku.borderColor != 0) {
            borderPaint.setStyle(Paint.Style.STROKE);
            borderPaint.setColor(danmaku.borderColor);
            canvas.drawRect(left - 2, top - 2, left + measureWidth(danmaku) + 2,
                    top + measureHeight(danmaku) + 2, borderPaint);
        }
    }
}
