// Stand-in for DanmakuFlameMaster (master.flame.danmaku, not served by any registry): the danmaku clock (milliseconds since the view started).
package master.flame.danmaku.danmaku.model;

public class DanmakuTimer {

    public long currMillisecond;

    public void update(long millisecond) {
        currMillisecond = millisecond;
    }
}
