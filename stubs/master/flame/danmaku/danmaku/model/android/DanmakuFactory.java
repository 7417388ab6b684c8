// Stand-in for DanmakuFlameMaster (master.flame.danmaku, not served by any registry): makes a danmaku of a type; null for a type it does not know.
package master.flame.danmaku.danmaku.model.android;

import master.flame.danmaku.danmaku.model.BaseDanmaku;

public class DanmakuFactory {

    public static final int TYPE_SCROLL_RL = 1;
    public static final int TYPE_FIX_BOTTOM = 4;
    public static final int TYPE_FIX_TOP = 5;
    public static final int TYPE_SCROLL_LR = 6;

    public BaseDanmaku createDanmaku(int type) {
        switch (type) {
            case TYPE_SCROLL_RL:
            case TYPE_FIX_BOTTOM:
            case TYPE_FIX_TOP:
            case TYPE_SCROLL_LR:
                return new BaseDanmaku(type);
            // Type 7 gives null here; DanmakuFlameMaster makes a special danmaku for it.
            default:
                return null;
        }
    }
}
