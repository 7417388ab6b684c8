package com.netease.bluebox.danmaku;

import android.content.Context;
import android.util.AttributeSet;

import master.flame.danmaku.ui.widget.DanmakuSurfaceView;

import unnamed.CommentContract2;

/**
 * Surface-based danmaku view that only stores the presenter it is handed.
 */
public class KzDanmakuSurfaceView extends DanmakuSurfaceView implements CommentContract2.ContractView{

    CommentContract2.Presenter presenter;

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
    public void setPresenter(CommentContract2.Presenter presenter) {
        this.presenter = presenter;
    }
}
