/*
 * Drives a danmaku view for one source: it configures a DanmakuContext, hands the view an empty
 * parser and draw callbacks, then polls the server for comments in pages of 500 from the current
 * offset. Each response schedules the next request, so polling runs as a chain until pause or
 * destroy calls the inherited stop; every request's subscription is added to the inherited
 * subscriptions. The started flag keeps start from opening a second chain. Comment times are set
 * relative to danmakuBaseTime, which is taken from the view's current playback time when a
 * non-empty batch arrives.
 */
package unnamed;

import android.graphics.Color;
import android.text.Spanned;
import android.text.TextUtils;

import com.netease.bluebox.AppContext;
import com.netease.bluebox.R;
import com.netease.bluebox.api.ApiService;
import com.netease.bluebox.api.ListResponse;
import com.netease.bluebox.domain.model.DanmakuInfo;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import master.flame.danmaku.controller.DrawHandler;
import master.flame.danmaku.danmaku.model.BaseDanmaku;
import master.flame.danmaku.danmaku.model.DanmakuTimer;
import master.flame.danmaku.danmaku.model.IDanmakus;
import master.flame.danmaku.danmaku.model.android.BaseCacheStuffer;
import master.flame.danmaku.danmaku.model.android.DanmakuContext;
import master.flame.danmaku.danmaku.model.android.Danmakus;
import master.flame.danmaku.danmaku.model.android.SpannedCacheStuffer;
import master.flame.danmaku.danmaku.parser.BaseDanmakuParser;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.functions.Func2;
import rx.schedulers.Schedulers;

public class DanmakuPresenter extends RxPresenter<DanmakuContract.ContractView> implements
DanmakuContract.Presenter {
    private DanmakuContext danmakuContext;
    private int sourceType = 0;
    private String sourceId = "";
    /**
     * -1 until the first response, which picks a 100 ms delay for the first request and 20000 ms
     * for every later poll; each response sets it to 0 or to the current time plus 200.
     */
    private long danmakuBaseTime = -1;
    /**
     * Whether polling continues after the server reports the list as finished.
     */
    private boolean loadMore = false;
    /**
     * parse returns an empty Danmakus, so the view starts with no comments and every comment comes
     * from addDanmaku.
     */
    private BaseDanmakuParser displayConfig = new BaseDanmakuParser() {
        @Override
        protected IDanmakus parse() {
            return createSpannedCache();
        }

        protected Danmakus createSpannedCache() {
            return new Danmakus();
        }
    };
    private BaseCacheStuffer.Proxy parserListener = new BaseCacheStuffer.Proxy() {

        @Override
        public void prepareDrawing(BaseDanmaku danmaku, boolean isInPlanList) {
            if (danmaku.text instanceof Spanned) {
            }
        }

        @Override
        public void releaseResource(BaseDanmaku danmaku) {
        }
    };
    /**
     * Server offset for the next page, advanced by each response.
     */
    private int offset = 0;

    private boolean started = false;

    public DanmakuPresenter(DanmakuContract.ContractView view, int sourceType, String sourceId,
                            boolean loadMore) {
        super(view);
        // Runs before the constructor arguments are stored; it reads none of them.
        initDanmaku();
        this.sourceType = sourceType;
        this.sourceId = sourceId;
        this.loadMore = loadMore;
    }

    private void initDanmaku() {
        // Type 1 is limited to 5 lines, and overlap prevention is set for types 1 and 5;
        // addDanmaku gives every comment type 5.
        HashMap<Integer, Integer> maxLinesPair = new HashMap<Integer, Integer>();
        maxLinesPair.put(1, 5);

        HashMap<Integer, Boolean> overlappingEnablePair = new HashMap<Integer, Boolean>();
        overlappingEnablePair.put(1, true);

        danmakuContext = DanmakuContext.create();
        overlappingEnablePair.put(5, true);
        danmakuContext.setDuplicateMergingEnabled(false).setScrollSpeedFactor(1.5f)
                .setCacheStuffer(new SpannedCacheStuffer(), parserListener)
                .setMaximumLines(maxLinesPair)
                .preventOverlapping(overlappingEnablePair);
        // With no view, neither the callback nor prepare is set up, and addDanmaku later returns
        // early.
        if (view != null) {
            view.setCallback(new DrawHandler.Callback() {
                @Override
                public void updateTimer(DanmakuTimer timer) {
                }

                @Override
                public void prepared() {
                }

                @Override
                public void danmakuShown(BaseDanmaku danmaku) {
                }

                @Override
                public void drawingFinished() {
                    // The only callback that does anything; the view is told once drawing has
                    // finished.
                    view.onDanmakuFinished();
                }
            });

            view.prepare(displayConfig, danmakuContext);
            view.showFps(false);
            view.enableDrawingCache(true);
        }
    }

    /**
     * The started flag makes repeat calls, including those from onStartInternal, do nothing until
     * pause resets it; a start after a pause polls on from the offset already reached.
     */
    public void start() {
        if (!started) {
            started = true;
            requestDanmaku();
        }
    }

    private void requestDanmaku() {
        // Fetches up to 500 comments from offset, delayed as set by danmakuBaseTime, with retries
        // on failure.
        Subscription sub = ApiService.getInstance().danmukuSource.getDanmaku(sourceType,
                sourceId, 500, offset)
                .delay(danmakuBaseTime < 0 ? 100 : 20000, TimeUnit.MILLISECONDS)
                // retry up to 3 times, waiting 10^n seconds before the n-th retry
                .retryWhen(new Func1<Observable<? extends Throwable>, Observable<?>>() {
                    @Override
                    public Observable<?> call(Observable<? extends Throwable> attempts) {
                        // Pairing errors with range(1, 3) ends the retry stream after the third
                        // retry, so a fourth failure completes the request without calling the
                        // subscriber, and the chain stops until start runs again after a pause.
                        return attempts.zipWith(Observable.range(1, 3), new Func2<Throwable,
                                Integer, Integer>() {
                            @Override
                            public Integer call(Throwable throwable, Integer integer) {
                                return integer;
                            }
                        }).flatMap(new Func1<Integer, Observable<?>>() {
                            @Override
                            public Observable<?> call(Integer integer) {
                                // Waits 10, 100 and 1000 seconds before retries 1, 2 and 3.
                                return Observable.timer((long) Math.pow(10, integer),
                                        TimeUnit.SECONDS);
                            }
                        });
                    }
                }).subscribeOn(Schedulers.io()).unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<ListResponse<DanmakuInfo>>() {
                    @Override
                    public void call(ListResponse<DanmakuInfo> l) {
                        danmakuBaseTime = 0;
                        if (l.data != null && !l.data.isEmpty()) {
                            // When a player exists but is not playing, the base time stays 0; with
                            // no player, the current time is used. The extra 200 ms puts new
                            // comments just ahead of the playhead.
                            if (view.getPlayer() != null) {
                                if (view.getPlayer().isPlaying()) {
                                    danmakuBaseTime = view.getCurrentTime() + 200;
                                }
                            } else {
                                danmakuBaseTime = view.getCurrentTime() + 200;
                            }
                            for (DanmakuInfo danmakuInfo : l.data) {
                                if (danmakuInfo == null) {
                                    continue;
                                }
                                addDanmaku(danmakuInfo, false);
                            }
                        }
                        if (l.isFinish()) {
                            if (l.data != null) {
                                // On a finished list the offset grows by the items received, for
                                // example from 0 to 120 after 120 comments.
                                offset += l.data.size();
                            }
                            if (loadMore) {
                                // Later polls wait 20 s, since danmakuBaseTime is no longer
                                // negative.
                                requestDanmaku();
                            }
                        } else {
                            // An unfinished list must carry meta.next; its offset is used directly
                            // and the next page is requested at once, after the 20 s delay.
                            offset = l.meta.next.offset;
                            requestDanmaku();
                        }
                        Logger.debug("offset================================" + offset);
                    }
                });
        subscriptions.add(sub);
    }

    public void pause() {
        if (view != null && view.isPrepared()) {
            view.pause();
        }
        stop();
        // Resetting the flag after stop lets the next start send a fresh request from the offset
        // already reached.
        started = false;
    }

    public void resume() {
        /**
         * 实现从pause恢复的逻辑
         */
        if (view != null && view.isPrepared() && view.isPaused()) {
            // Resumes drawing only when the view is prepared and paused; start then restarts
            // polling if it was stopped.
            view.resume();
        }
        start();
    }

    public void destroy() {
        // Unlike pause, this leaves started set, so a later start does nothing.
        stop();
        if (view != null) {
            view.release();
        }
    }

    public void toggleVisibility() {
        if (view != null) {
            if (view.isShown()) {
                view.hide();
            } else {
                view.show();
            }
        }
    }

    public boolean isShowing() {
        return (view != null) ? view.isShown() : false;
    }

    @Override
    public void onStartInternal() {
        start();
    }

    private void addDanmaku(DanmakuInfo danmakuInfo, boolean islive) {
        // A null danmaku from the factory for this mode, or a missing view, drops the comment.
        BaseDanmaku danmaku = danmakuContext.mDanmakuFactory.createDanmaku(danmakuInfo.mode);
        if (danmaku == null || view == null) {
            return;
        }
        danmaku.text = danmakuInfo.content;
        // Splits on the two characters "/n", not a newline; with limit -1, trailing empty parts
        // are kept, so "a/nb/n" gives three lines.
        if (!TextUtils.isEmpty(danmakuInfo.content) && danmakuInfo.content.toString().contains("/n")) {
            String[] lines = String.valueOf(danmaku.text).split("/n", -1);
            if (lines.length > 1) {
                danmaku.lines = lines;
            }
        }
        danmaku.type = 5;
        danmaku.priority = 1;
        danmaku.isLive = true;
        // The start time is offset from the batch base; for example, base 30200 and startTime 1500
        // give 31700 ms.
        danmaku.setTime(danmakuBaseTime + (long) danmakuInfo.startTime);
        // Scaled by density less 0.6; for example, fontSize 25 at density 3.0 gives 60.
        danmaku.textSize = danmakuInfo.fontSize * (displayConfig.getDisplayer().getDensity() - 0.6f);
        // Forces the alpha byte to opaque, so 0x00FF0000 becomes 0xFFFF0000.
        danmaku.textColor = (danmakuInfo.fontColor | 0xff000000) & 0xffffffff;
        danmaku.shadowColor = Color.BLACK;
        // Only the border colour depends on islive; isLive is always set to true above, and
        // requestDanmaku always passes false.
        if (islive) {
            danmaku.borderColor = AppContext
                    .getInstance().getResources().getColor(R.color.color_5);
        }
        view.addDanmaku(danmaku);
    }

}
