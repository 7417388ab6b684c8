// Stand-in for DanmakuFlameMaster (master.flame.danmaku, not served by any registry): what a danmaku view does.
package master.flame.danmaku.controller;

import master.flame.danmaku.danmaku.model.BaseDanmaku;
import master.flame.danmaku.danmaku.model.android.DanmakuContext;
import master.flame.danmaku.danmaku.parser.BaseDanmakuParser;

public interface IDanmakuView {

    void setCallback(DrawHandler.Callback callback);

    void prepare(BaseDanmakuParser parser, DanmakuContext context);

    void showFps(boolean show);

    void enableDrawingCache(boolean enable);

    boolean isPrepared();

    void pause();

    boolean isPaused();

    void resume();

    void release();

    void show();

    void hide();

    boolean isShown();

    void addDanmaku(BaseDanmaku danmaku);

    long getCurrentTime();
}
