// Stand-in for DanmakuFlameMaster (master.flame.danmaku, not served by any registry): what the parser knows of the screen it is shown on.
package master.flame.danmaku.danmaku.model;

public interface IDisplayer {

    float getDensity();
}
