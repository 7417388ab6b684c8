// Stand-in for DanmakuFlameMaster (master.flame.danmaku, not served by any registry): one danmaku (a scrolling comment): its text (or
// lines), type (1 right-to-left, 6 left-to-right, 5 top, 4 bottom), time on the danmaku clock, and look.
package master.flame.danmaku.danmaku.model;

public class BaseDanmaku {

    public CharSequence text;
    public String[] lines;
    public int type;
    public int priority;
    public boolean isLive;
    public float textSize = 25f;
    public int textColor;
    public int shadowColor;
    public int borderColor;

    private long time;

    public BaseDanmaku(int type) {
        this.type = type;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public long getTime() {
        return time;
    }
}
