/*
 * Implements RefreshHeader as a header whose visible height is an inflated container's height,
 * with an image that plays frame animations. The image shows once the height passes 14 dp and
 * plays the normal animation. setState(2) waits out that animation's total duration, then switches
 * to the refreshing animation. animHandler polls every 20 ms and restarts the refreshing animation
 * once per cycle. If state is 3 when a cycle ends, the finish animation plays and isReadyToRefresh
 * turns true, which XListView polls before closing the header. Each animation's duration is the
 * sum of its frame durations, computed once in initView.
 */
package com.netease.bluebox.view;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.netease.bluebox.R;

import unnamed.CommonUtils;
import unnamed.ImageHelper;

class XListViewAnimHeader extends LinearLayout implements XListView.RefreshHeader {

    private Context context;

    public XListViewAnimHeader(Context context) {
        super(context);
        initView(context);
        this.context = context;
    }

    public XListViewAnimHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    private LinearLayout container;
    private AnimationDrawable normalAnim, refreshingAnim, finishAnim;
    public ImageView loadingImage;
    /**
     * Refresh height is 66 dp and the image threshold is 14 dp, both converted to pixels in
     * initView.
     */
    private int refreshHeight, arrowThreshold;
    /**
     * repeatCount is the number of refreshing cycles left before the state-3 check; it is reset to
     * 1.
     */
    private int state = 0, repeatCount = 1;
    private boolean visible = false;
    private int normalDuration = 0, refreshingDuration = 0, finishDuration = 0;
    /**
     * Tracks the image: -1 cleared or reset, 0 normal playing, 1 refreshing playing, 2 finish
     * shown.
     */
    private int animState = -1;
    /**
     * Start time in ms of the current animation cycle, or 0 after a reset.
     */
    private long lastFrameTime = 0;

    private Handler animHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    // Keeps waiting for the normal animation to end unless the header has gone
                    // back to state 0.
                    if (state != 0) {
                        scheduleRefreshAnim();
                    }
                    break;
                case 1:
                    // Example: refreshingDuration 600 and a cycle started at t; the first message
                    // after t+600 restarts the animation and counts the cycle.
                    if (System.currentTimeMillis() > lastFrameTime + refreshingDuration) {
                        lastFrameTime = System.currentTimeMillis();
                        refreshingAnim.stop();
                        refreshingAnim.start();
                        if (repeatCount > 0) {
                            repeatCount--;
                        }
                        if (repeatCount == 0) {
                            switch (state) {
                                case 3:
                                    loadingImage.setImageDrawable(finishAnim);
                                    finishAnim.stop();
                                    finishAnim.start();
                                    animState = 2;
                                    break;

                                // While still refreshing, rearms the counter so each further cycle
                                // is checked again.
                                case 2:
                                    repeatCount = 1;
                                    animHandler.sendEmptyMessageDelayed(1, 20);
                                    break;
                            }
                        }
                    } else {
                        // Before a cycle ends, rechecks every 20 ms unless state has returned to
                        // 0.
                        if (state != 0) {
                            animHandler.sendEmptyMessageDelayed(1, 20);
                        }
                    }
                    break;

                default:
                    break;
            }
        }
    };

    private void initView(Context context) {
        container = (LinearLayout) LayoutInflater.from(context).inflate(
                R.layout.xlistview_header_anim, null);
        // The container starts at height 0, so the header begins collapsed.
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);
        addView(container, lp);
        // The drawables and sizes are skipped in the layout editor.
        if (!isInEditMode()) {
            loadingImage = (ImageView) container.findViewById(R.id.xlistview_header_loading);
            ImageHelper.tintImageView(loadingImage);
            // Synced with the image so that the first setArrowVisible call compares against its
            // real visibility.
            visible = loadingImage.getVisibility() == VISIBLE;
            refreshHeight = CommonUtils.dpToPxDefault(66);
            normalAnim = (AnimationDrawable) getResources().getDrawable(R.anim.anim_loading);
            // Total cycle length is the sum of the frame durations; three 100 ms frames give 300.
            int cnt = normalAnim.getNumberOfFrames();
            normalDuration = 0;
            for (int i = 0; i < cnt; i++) {
                normalDuration += normalAnim.getDuration(i);
            }

            refreshingAnim = (AnimationDrawable) getResources().getDrawable(
                    R.anim.anim_loading2);
            cnt = refreshingAnim.getNumberOfFrames();
            refreshingDuration = 0;
            for (int i = 0; i < cnt; i++) {
                refreshingDuration += refreshingAnim.getDuration(i);
            }

            finishAnim = (AnimationDrawable) getResources().getDrawable(
                    R.anim.anim_loading_finish);
            cnt = finishAnim.getNumberOfFrames();
            finishDuration = 0;
            for (int i = 0; i < cnt; i++) {
                finishDuration += finishAnim.getDuration(i);
            }
            loadingImage.setImageDrawable(normalAnim);
            normalAnim.stop();
            arrowThreshold = CommonUtils.dpToPxDefault(14);
        }
    }

    /**
     * Acts only while the normal animation plays. Example: normalDuration 500 started at t; calls
     * before t+500 repost message 0, and a later one starts the refreshing loop.
     */
    private void scheduleRefreshAnim() {
        if (animState == 0) {
            if (System.currentTimeMillis() > lastFrameTime + normalDuration) {
                loadingImage.setImageDrawable(refreshingAnim);
                refreshingAnim.stop();
                refreshingAnim.start();
                animState = 1;
                lastFrameTime = System.currentTimeMillis();
                animHandler.sendEmptyMessageDelayed(1, 20);
            } else {
                animHandler.sendEmptyMessageDelayed(0, 20);
            }
        }
    }

    @Override
    public void setState(int state) {
        switch (state) {
            case 0:
                // Keeps the finish animation on screen if it is showing (animState 2); otherwise
                // resets the image and counters.
                if (animState != 2) {
                    animState = -1;
                    loadingImage.setImageDrawable(normalAnim);
                    normalAnim.stop();
                    lastFrameTime = 0;
                    repeatCount = 1;
                }
                break;
            case 2:
                repeatCount = 1;
                // From -1, starts the normal animation and then schedules; from 0, just schedules;
                // with refreshing or finish already shown, nothing restarts.
                switch (animState) {
                    case -1:
                        loadingImage.setImageDrawable(normalAnim);
                        normalAnim.stop();
                        normalAnim.start();
                        animState = 0;
                        lastFrameTime = System.currentTimeMillis();
                        scheduleRefreshAnim();
                        break;

                    case 0:
                        scheduleRefreshAnim();
                        break;

                    default:
                        break;
                }
                break;
            default:
                break;
        }
        // Stored for every value; state 3 has no branch here and is picked up by the message-1
        // loop.
        this.state = state;
    }

    @Override
    public void setVisiableHeight(int height) {
        if (height < 0) height = 0;
        // Example: with a threshold of 14 dp, a smaller height hides the image and a larger one
        // shows it.
        setArrowVisible(height > arrowThreshold);
        container.getLayoutParams().height = height;
        container.requestLayout();
    }

    /**
     * Acts only on a change. Showing resets state to 0 and restarts the normal animation; hiding
     * clears the drawable and the timers.
     */
    private void setArrowVisible(boolean visible) {
        if (this.visible != visible) {
            if (visible) {
                state = 0;
                loadingImage.setImageDrawable(normalAnim);
                normalAnim.stop();
                normalAnim.start();
                animState = 0;
                lastFrameTime = System.currentTimeMillis();
            } else {
                loadingImage.setImageDrawable(null);
                animState = -1;
                lastFrameTime = 0;
            }
            this.visible = visible;
            if (!this.visible) {
                loadingImage.setVisibility(INVISIBLE);
            } else {
                loadingImage.setVisibility(VISIBLE);
            }
        }
    }

    @Override
    public int getHeaderHeight() {
        return container.getLayoutParams().height;
    }

    @Override
    public int getRefreshHeight() {
        return refreshHeight;
    }

    @Override
    public boolean reachedRefreshHeight() {
        // A header at exactly the refresh height already counts as reached.
        return getHeaderHeight() >= getRefreshHeight();
    }

    @Override
    public boolean isReadyToRefresh() {
        // True only after a refreshing cycle has ended while state was 3.
        return repeatCount == 0 && state == 3;
    }
}
