// Stand-in for DanmakuFlameMaster (master.flame.danmaku, not served by any registry): the engine behind a danmaku view: keeps the added
// danmakus and the clock (which runs from prepare, stopped while paused), and draws each danmaku whose
// time has come: scrolling ones cross the view in a row of their own, top/bottom ones stay centred for
// a while. The Callback hears when it is prepared, each clock update, each danmaku first shown and when
// every danmaku has been shown.
package master.flame.danmaku.controller;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import master.flame.danmaku.danmaku.model.BaseDanmaku;
import master.flame.danmaku.danmaku.model.DanmakuTimer;
import master.flame.danmaku.danmaku.model.IDanmakus;
import master.flame.danmaku.danmaku.model.IDisplayer;
import master.flame.danmaku.danmaku.model.android.BaseCacheStuffer;
import master.flame.danmaku.danmaku.model.android.DanmakuContext;
import master.flame.danmaku.danmaku.model.android.DanmakuFactory;
import master.flame.danmaku.danmaku.model.android.Danmakus;
import master.flame.danmaku.danmaku.parser.BaseDanmakuParser;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class DrawHandler {

    public interface Callback {

        void prepared();

        void updateTimer(DanmakuTimer timer);

        void danmakuShown(BaseDanmaku danmaku);

        void drawingFinished();
    }

    /** How long a danmaku is on screen (ms), before the scroll speed factor. */
    private static final long DURATION = 3800;

    private final View view;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Danmakus danmakus = new Danmakus();
    private final Set<BaseDanmaku> shown = new HashSet<>();
    private final DanmakuTimer timer = new DanmakuTimer();
    private final Paint fpsPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Callback callback;
    private DanmakuContext context;
    private boolean prepared, paused, released, showFps, finishedSent;
    private long startUptime, pausedAt;
    private long lastFrame;

    public DrawHandler(View view) {
        this.view = view;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public void prepare(BaseDanmakuParser parser, DanmakuContext context) {
        this.context = context;
        final float density = view.getResources().getDisplayMetrics().density;
        parser.setDisplayer(new IDisplayer() {
            @Override
            public float getDensity() {
                return density;
            }
        });
        IDanmakus initial = parser.getDanmakus();
        if (initial != null) {
            for (BaseDanmaku danmaku : initial.getItems()) {
                danmakus.addItem(danmaku);
            }
        }
        startUptime = SystemClock.uptimeMillis();
        prepared = true;
        main.post(new Runnable() {
            @Override
            public void run() {
                if (callback != null && !released) {
                    callback.prepared();
                }
            }
        });
        view.invalidate();
    }

    public void showFps(boolean show) {
        showFps = show;
    }

    public boolean isPrepared() {
        return prepared;
    }

    public boolean isPaused() {
        return paused;
    }

    public void pause() {
        if (!paused) {
            paused = true;
            pausedAt = SystemClock.uptimeMillis();
        }
    }

    public void resume() {
        if (paused) {
            paused = false;
            startUptime += SystemClock.uptimeMillis() - pausedAt;
            view.invalidate();
        }
    }

    public void release() {
        released = true;
        prepared = false;
        BaseCacheStuffer.Proxy proxy = context == null ? null : context.getCacheStufferProxy();
        for (BaseDanmaku danmaku : danmakus.getItems()) {
            if (proxy != null && shown.contains(danmaku)) {
                proxy.releaseResource(danmaku);
            }
        }
        danmakus.getItems().clear();
        shown.clear();
    }

    public void addDanmaku(BaseDanmaku danmaku) {
        if (released || danmaku == null) {
            return;
        }
        if (context != null && context.isDuplicateMergingEnabled()) {
            for (BaseDanmaku other : danmakus.getItems()) {
                if (other.type == danmaku.type && String.valueOf(other.text).equals(String.valueOf(danmaku.text))) {
                    return;
                }
            }
        }
        danmakus.addItem(danmaku);
        finishedSent = false;
        view.invalidate();
    }

    public long getCurrentTime() {
        if (!prepared) {
            return 0;
        }
        return (paused ? pausedAt : SystemClock.uptimeMillis()) - startUptime;
    }

    /**
     * The scroll speed factor stretches the on-screen time of every type here, top and bottom ones
     * too, while DanmakuFlameMaster applies it to scrolling danmakus only.
     */
    private long duration() {
        float factor = context == null ? 1f : context.getScrollSpeedFactor();
        return (long) (DURATION * (factor > 0 ? factor : 1f));
    }

    public void draw(Canvas canvas) {
        if (!prepared || context == null) {
            return;
        }
        long now = getCurrentTime();
        timer.update(now);
        if (callback != null) {
            callback.updateTimer(timer);
        }
        BaseCacheStuffer stuffer = context.getCacheStuffer();
        BaseCacheStuffer.Proxy proxy = context.getCacheStufferProxy();
        long duration = duration();
        int width = view.getWidth();
        int height = view.getHeight();
        // rows in use per type this frame: each danmaku on screen gets a row of its own
        List<Integer> scrollRows = new ArrayList<>();
        int topRow = 0, bottomRow = 0;
        boolean waiting = false;
        Iterator<BaseDanmaku> it = danmakus.getItems().iterator();
        while (it.hasNext()) {
            BaseDanmaku danmaku = it.next();
            long age = now - danmaku.getTime();
            if (age < 0) {
                waiting = true;
                continue;
            }
            if (age > duration) {
                if (proxy != null && shown.contains(danmaku)) {
                    proxy.releaseResource(danmaku);
                }
                shown.remove(danmaku);
                it.remove();
                continue;
            }
            float textWidth = stuffer.measureWidth(danmaku);
            float rowHeight = stuffer.measureHeight(danmaku);
            int maxLines = context.getMaximumLines(danmaku.type);
            float left;
            float top;
            if (danmaku.type == DanmakuFactory.TYPE_FIX_TOP || danmaku.type == DanmakuFactory.TYPE_FIX_BOTTOM) {
                boolean atTop = danmaku.type == DanmakuFactory.TYPE_FIX_TOP;
                int row = atTop ? topRow++ : bottomRow++;
                if (maxLines > 0 && row >= maxLines) {
                    continue;
                }
                left = (width - textWidth) / 2;
                top = atTop ? row * rowHeight : height - (row + 1) * rowHeight;
            } else {
                int row = scrollRows.size();
                if (maxLines > 0 && row >= maxLines) {
                    continue;
                }
                scrollRows.add(row);
                float travelled = (width + textWidth) * age / duration;
                left = danmaku.type == DanmakuFactory.TYPE_SCROLL_LR ? travelled - textWidth : width - travelled;
                top = row * rowHeight;
            }
            if (!shown.contains(danmaku)) {
                shown.add(danmaku);
                if (proxy != null) {
                    proxy.prepareDrawing(danmaku, false);
                }
                if (callback != null) {
                    callback.danmakuShown(danmaku);
                }
            }
            stuffer.drawDanmaku(canvas, danmaku, left, top);
        }
        if (showFps) {
            long frame = SystemClock.uptimeMillis();
            fpsPaint.setColor(Color.RED);
            fpsPaint.setTextSize(24f);
            long gap = frame - lastFrame;
            canvas.drawText("fps " + (gap > 0 ? 1000 / gap : 0), 10, height - 10, fpsPaint);
            lastFrame = frame;
        }
        if (danmakus.getItems().isEmpty()) {
            if (!finishedSent && callback != null) {
                finishedSent = true;
                callback.drawingFinished();
            }
        } else if (!paused && (waiting || !shown.isEmpty())) {
            view.postInvalidateOnAnimation();
        }
    }
}
