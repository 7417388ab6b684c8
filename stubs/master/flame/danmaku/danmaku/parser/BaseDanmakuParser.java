// Stand-in for DanmakuFlameMaster (master.flame.danmaku, not served by any registry): gives the danmakus to show from the start (parse) and
// knows the screen they are shown on (its density).
package master.flame.danmaku.danmaku.parser;

import master.flame.danmaku.danmaku.model.IDanmakus;
import master.flame.danmaku.danmaku.model.IDisplayer;

public abstract class BaseDanmakuParser {

    private IDisplayer displayer;

    protected abstract IDanmakus parse();

    public BaseDanmakuParser setDisplayer(IDisplayer displayer) {
        this.displayer = displayer;
        return this;
    }

    public IDisplayer getDisplayer() {
        return displayer;
    }

    /**
     * Parses on every call; DanmakuFlameMaster parses once and caches it.
     */
    public IDanmakus getDanmakus() {
        return parse();
    }
}
