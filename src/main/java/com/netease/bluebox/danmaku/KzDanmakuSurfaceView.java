package com.netease.bluebox.danmaku;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.MediaController;

import master.flame.danmaku.ui.widget.DanmakuSurfaceView;

import unnamed.DanmakuContract;

/**
 * Surface-based danmaku view that only stores the presenter it is handed.
 */
public class KzDanmakuSurfaceView extends DanmakuSurfaceView implements DanmakuContract.ContractView{

    DanmakuContract.Presenter presenter;

    public KzDanmakuSurfaceView(Context context) {
        super(context);
    }

    public KzDanmakuSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public KzDanmakuSurfaceView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setPresenter(DanmakuContract.Presenter presenter) {
        this.presenter = presenter;
    }

    /**
     * Shown over a web page, not a video: there is no player, so the presenter places new danmaku
     * from the view's own clock.
     */
    @Override
    public MediaController.MediaPlayerControl getPlayer() {
        return null;
    }

    /**
     * Nothing to do: the presenter keeps polling and adds the next danmaku as they come.
     */
    @Override
    public void onDanmakuFinished() {
    }
}
