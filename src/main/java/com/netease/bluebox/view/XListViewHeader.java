/*
 * Implements RefreshHeader with a progress image that grows as the header is pulled and rotates
 * while refreshing. The refresh height is the content's measured height, captured with the image
 * height by a one-shot layout listener; both stay 0 until the first layout. setVisiableHeight sets
 * the container height, slides the content down by half that height, and scales the image from
 * nothing at half the content height to full size at the full height. Once state is 2, scaling
 * stops.
 */
package com.netease.bluebox.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.ViewTreeObserver;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.netease.bluebox.R;

public class XListViewHeader extends LinearLayout implements XListView.RefreshHeader {

    private Context context;
    private RotateAnimation rotateAnim;

    public XListViewHeader(Context context) {
        super(context);
        initView(context);
        this.context = context;
        // The rotation animation is loaded in each constructor.
        rotateAnim = (RotateAnimation) AnimationUtils.loadAnimation(context, R.anim.loading_rotate);
    }

    public XListViewHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
        this.context = context;
        rotateAnim = (RotateAnimation) AnimationUtils.loadAnimation(context, R.anim.loading_rotate);
    }

    private LinearLayout container;
    private RelativeLayout content;
    public ImageView progressImage;
    public int progressHeight;
    private int contentHeight;
    private int state = 0;

    private void initView(Context context) {
        container = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.xlistview_footer,
                null);
        content = (RelativeLayout) container.findViewById(R.id.xlistview_header_content);
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, 0);
        addView(container, lp);
        setGravity(Gravity.BOTTOM);
        progressImage = (ImageView) findViewById(R.id.xlistview_header_progressbar);
        ViewTreeObserver vto = getViewTreeObserver();
        // Captures the sizes on the first global layout, then removes itself so later layouts do
        // not overwrite them.
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                contentHeight = content.getHeight();
                progressHeight = progressImage.getHeight();
                getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        });
    }

    @Override
    public void setState(int state) {
        // Repeating the current state does nothing, so the rotation is not restarted.
        if (state == this.state)
            return;
        switch (state) {
            case 2:
                progressImage.startAnimation(rotateAnim);
                progressImage.setVisibility(VISIBLE);
                break;
            case 0:
                progressImage.clearAnimation();
                break;
            default:
                break;
        }
        this.state = state;
    }

    @Override
    public void setVisiableHeight(int height) {
        if (height < 0)
            height = 0;
        LayoutParams lp = (LayoutParams) container.getLayoutParams();
        lp.height = height;
        container.setLayoutParams(lp);
        // Slides the content by half the height only up to the content height; content 100 and
        // height 60 give 30.
        if (height <= contentHeight) {
            content.setTranslationY(height / 2f);
        }
        // Below half the content height the image stays hidden.
        if (height < contentHeight / 2) {
            progressImage.setVisibility(INVISIBLE);
        } else {
            if (state != 2) {
                // Scale grows linearly from 0 to 1 as the height goes from half to all of the
                // content height. Example: content 100, height 75, image 40 gives q 0.5 and a 20
                // px square; height 150 caps q at 1.
                float q = 2f * height / contentHeight - 1;
                q = q > 1 ? 1 : q;
                RelativeLayout.LayoutParams imageLp = (RelativeLayout.LayoutParams) progressImage.getLayoutParams();
                imageLp.width = (int) (q * progressHeight);
                imageLp.height = imageLp.width;
                progressImage.setLayoutParams(imageLp);
                progressImage.setVisibility(VISIBLE);
            }
        }
    }

    @Override
    public int getHeaderHeight() {
        return container.getLayoutParams().height;
    }

    /**
     * INVISIBLE hides the header but keeps its layout space.
     */
    public void setPullRefreshEnable(boolean enable) {
        if (!enable) {
            setVisibility(INVISIBLE);
        } else {
            setVisibility(VISIBLE);
        }
    }

    @Override
    public int getRefreshHeight() {
        return contentHeight;
    }

    @Override
    public boolean reachedRefreshHeight() {
        // Strictly greater, so a header at exactly the content height has not reached it.
        return getHeaderHeight() > getRefreshHeight();
    }

    @Override
    public boolean isReadyToRefresh() {
        // Always ready, so checkRefreshFinished closes this header on its first check.
        return true;
    }
}
