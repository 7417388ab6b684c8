// Stand-in for DanmakuFlameMaster (master.flame.danmaku, not served by any registry): a view showing danmakus over what is under it (its
// DrawHandler keeps and draws them).
package master.flame.danmaku.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import master.flame.danmaku.controller.DrawHandler;
import master.flame.danmaku.controller.IDanmakuView;
import master.flame.danmaku.danmaku.model.BaseDanmaku;
import master.flame.danmaku.danmaku.model.android.DanmakuContext;
import master.flame.danmaku.danmaku.parser.BaseDanmakuParser;

public class DanmakuView extends View implements IDanmakuView {

    private final DrawHandler handler = new DrawHandler(this);

    public DanmakuView(Context context) {
        super(context);
    }

    public DanmakuView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DanmakuView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setCallback(DrawHandler.Callback callback) {
        handler.setCallback(callback);
    }

    @Override
    public void prepare(BaseDanmakuParser parser, DanmakuContext context) {
        handler.prepare(parser, context);
    }

    @Override
    public void showFps(boolean show) {
        handler.showFps(show);
    }

    @Override
    public void enableDrawingCache(boolean enable) {
        setDrawingCacheEnabled(enable);
    }

    @Override
    public boolean isPrepared() {
        return handler.isPrepared();
    }

    @Override
    public void pause() {
        handler.pause();
    }

    @Override
    public boolean isPaused() {
        return handler.isPaused();
    }

    @Override
    public void resume() {
        handler.resume();
    }

    @Override
    public void release() {
        handler.release();
        invalidate();
    }

    @Override
    public void show() {
        // Only makes the view visible; DanmakuFlameMaster's show() turns danmaku drawing back on
        // and resumes it, without touching view visibility.
        setVisibility(VISIBLE);
    }

    @Override
    public void hide() {
        // Hides the whole view; the library's hide() only stops danmakus being drawn.
        setVisibility(GONE);
    }

    @Override
    public void addDanmaku(BaseDanmaku danmaku) {
        handler.addDanmaku(danmaku);
    }

    @Override
    public long getCurrentTime() {
        return handler.getCurrentTime();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        handler.draw(canvas);
    }
}
