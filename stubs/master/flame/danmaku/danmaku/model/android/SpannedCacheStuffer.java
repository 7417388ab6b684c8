// Stand-in for DanmakuFlameMaster (master.flame.danmaku, not served by any registry): the stuffer for danmakus whose text may be styled.
package master.flame.danmaku.danmaku.model.android;

public class SpannedCacheStuffer extends BaseCacheStuffer {
}
