/*
 * Renders a game's download button as three stacked layers inside a FrameLayout: an icon image as
 * background, a progress overlay whose width follows the download percent, and a borderless
 * DrawableRightCenterButton carrying the label. A GameDownloadController created in the attribute
 * constructor reports state codes through onStatusUpdate, which dispatches to one setter per look,
 * and each setter rewrites the label, text color, backgrounds and layer visibility. Taps anywhere
 * on the frame go to ClickHandler, which forwards them to the controller, because the button
 * itself is made non-clickable. Subclasses can swap the drawables through the protected resource
 * getters.
 */
package com.netease.bluebox.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.StrikethroughSpan;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.netease.bluebox.AppContext;
import com.netease.bluebox.R;
import com.netease.bluebox.data.DataControl;
import com.netease.bluebox.data.GamePayExtendInfo;

import unnamed.GameDownloadController;
import unnamed.PriceFormatter;

public class DownloadStateView extends FrameLayout
        implements GameDownloadController.StatusCallback {
    /**
     * Forwards a tap on the frame to the controller, which decides what the tap does.
     */
    public class ClickHandler implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            downloadController.onActionClick();
        }

    }

    /**
     * Only the three-argument constructor creates this; the context-only constructor leaves it
     * null. ClickHandler, onDetachedFromWindow and the setters that read progress or price all go
     * through it.
     */
    public GameDownloadController downloadController;
    /**
     * Overlay inflated from download_view; it is hidden with INVISIBLE rather than GONE, so it
     * keeps its place in the frame, and its width is driven to a percent of imageWidth.
     */
    protected LinearLayout progressLayout;
    protected DrawableRightCenterButton button; // 打开/更新/下载/安装
    protected ImageView iconView;
    /**
     * Loading frames shown as the button's right drawable while downloading; a non-null right
     * drawable also marks that the downloading look is already set up.
     */
    private AnimationDrawable loadingAnimation;
    private ImageView bgView;
    private RelativeLayout contentLayout;
    /**
     * Cached size of iconView, first filled by the one-shot layout listener; imageWidth is
     * refreshed in setDownloading, and imageHeight is the full height that hideProgress animates
     * from.
     */
    private int imageWidth;
    private int imageHeight;
    Context context;

    /**
     * Drawable resource hooks; the state setters choose among these, so a subclass can restyle
     * every state by overriding them.
     */
    protected int getRedBackgroundRes() {
        return R.drawable.button_red;
    }

    protected int getMainBackgroundRes() {
        return R.drawable.btn_main_up;
    }

    protected int getSubBackgroundRes() {
        return R.drawable.btn_sub_up;
    }

    protected int getDownloadingMaskRes() {
        return R.drawable.btn_downloading_mask;
    }

    protected int getPostBackgroundRes() {
        return R.drawable.btn_post;
    }

    protected int getSubLineRes() {
        return R.drawable.shape_sub_line;
    }

    /**
     * Collapses the overlay by animating its height from 100% to 0% of imageHeight over 200 ms; at
     * 50% of a 120 px height, for example, it is 60 px tall. Does nothing when the overlay is not
     * visible.
     */
    protected void hideProgress() {
        if (progressLayout.getVisibility() == View.VISIBLE) {
            ValueAnimator anim = ValueAnimator.ofInt(100, 0);
            anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    int progress = (Integer) animation.getAnimatedValue();
                    progressLayout.getLayoutParams().height = progress * imageHeight / 100;
                    progressLayout.requestLayout();
                    // On the last frame the overlay is hidden and its height reset to full, so the
                    // next time it is shown it is not stuck at zero height.
                    if (progress == 0) {
                        progressLayout.setVisibility(INVISIBLE);
                        progressLayout.getLayoutParams().height = imageHeight;
                    }
                }
            });
            anim.setDuration(200).start();
        }
    }

    /**
     * 无进度条简易版
     * 
     * @param context
     */
    public DownloadStateView(Context context) {
        super(context);
        this.context = context;
        // Unlike the three-argument constructor, this one creates no controller, progress overlay
        // or loading animation; only the icon and a wrap-content button are added.
        iconView = new ImageView(context);
        addView(iconView);

        button = new DrawableRightCenterButton(context);
        // Left non-clickable so touches fall through to the frame's own click listener.
        button.setClickable(false);
        LayoutParams lp = new LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.MATCH_PARENT,
                Gravity.TOP);
        addView(button, lp);
        button.setTypeface(AppContext.getInstance().defaultTypeface);
        setOnClickListener(new ClickHandler());
    }

    public DownloadStateView(final Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DownloadStateView(final Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        // The controller gets this view as its StatusCallback, so its status reports arrive in
        // onStatusUpdate.
        downloadController = new GameDownloadController(this, context);

        iconView = new ImageView(context);
        iconView.setScaleType(ImageView.ScaleType.FIT_XY);
        iconView.setImageResource(getMainBackgroundRes());
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT,
                Gravity.TOP);
        // Children are added in drawing order: icon first, then the progress overlay, then the
        // button on top.
        addView(iconView, lp);
        progressLayout = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.download_view,
                null);
        addView(progressLayout, new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT,
                Gravity.TOP));
        // Starts hidden until the downloading, paused or waiting-for-wifi look shows it.
        progressLayout.setVisibility(INVISIBLE);
        bgView = (ImageView) progressLayout.findViewById(R.id.download_bg);
        bgView.setImageResource(getMainBackgroundRes());
        contentLayout = (RelativeLayout) progressLayout.findViewById(R.id.download_content);
        // Sizes are unknown until the first layout pass, so a global-layout listener copies
        // iconView's size into the overlay and its two inner views once, then removes itself;
        // later size changes are not followed.
        ViewTreeObserver vto = getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                imageWidth = iconView.getWidth();
                imageHeight = iconView.getHeight();
                ViewGroup.LayoutParams layoutParams = bgView.getLayoutParams();
                layoutParams.width = imageWidth;
                layoutParams.height = imageHeight;
                bgView.setLayoutParams(layoutParams);
                layoutParams = contentLayout.getLayoutParams();
                layoutParams.width = imageWidth;
                layoutParams.height = imageHeight;
                contentLayout.setLayoutParams(layoutParams);
                layoutParams = progressLayout.getLayoutParams();
                layoutParams.width = imageWidth;
                layoutParams.height = imageHeight;
                progressLayout.setLayoutParams(layoutParams);
                getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        });
        button = new DrawableRightCenterButton(context);
        button.setClickable(false);
        button.setGravity(Gravity.CENTER);
        // No background of its own, so the icon layer beneath shows through behind the label.
        button.setBackgroundDrawable(null);
        button.setTypeface(AppContext.getInstance().defaultTypeface);
        button.setPadding(0, 0, 0, 0);
        button.setTextColor(getResources().getColor(R.color.ColorTextLight));
        setOnClickListener(new ClickHandler());
        addView(button, lp);
        // setCompoundDrawables uses a drawable's existing bounds, so the animation is given its
        // minimum size here; without bounds it would draw at zero size.
        loadingAnimation = (AnimationDrawable) getResources()
                .getDrawable(R.anim.anim_download);
        loadingAnimation.setBounds(0,
                0,
                loadingAnimation.getMinimumWidth(),
                loadingAnimation.getMinimumHeight());
    }

    @Override
    protected void onDetachedFromWindow()
    {
        // Removes the controller from DataControl's listeners when the view leaves the window, so
        // data updates stop reaching it.
        DataControl.getInstance().unregisterListener(downloadController);
        super.onDetachedFromWindow();
    }

    /**
     * Passes the flag to the controller as busy. Turning it on shows the delete look; turning it
     * off asks the controller to update the status rather than restoring anything, because the
     * view keeps no record of its earlier look.
     */
    public void setDeleting(boolean deleting)
    {
        downloadController.busy = deleting;

        if (!deleting)
        {
            downloadController.updateStatus();
        }
        else
        {
            // Delete label over the red icon background, with the overlay hidden.
            button.setText("删除");
            button.setCompoundDrawables(null, null, null, null);
            button.setTextColor(getResources().getColor(R.color.ColorTextLight));
            button.setBackgroundResource(getPostBackgroundRes());
            button.setVisibility(View.VISIBLE);
            iconView.setVisibility(View.VISIBLE);
            progressLayout.setVisibility(View.INVISIBLE);
            iconView.setImageResource(getRedBackgroundRes());
        }
    }

    public void setFailed() {
        button.setText("重试");
        button.setCompoundDrawables(null, null, null, null);
        button.setTextColor(getResources().getColorStateList(R.color.text_green_white));
        button.setBackgroundResource(getPostBackgroundRes());
        button.setVisibility(View.VISIBLE);
        iconView.setVisibility(View.VISIBLE);
        iconView.setImageResource(getSubBackgroundRes());
        progressLayout.setVisibility(View.INVISIBLE);
    }

    /**
     * Called for each progress tick. Builds the percent label with the digits in font_size_A and
     * the percent sign in font_size_H: for 42 the text is 42%, the digits cover indexes 0 to 2 and
     * the sign covers 2 to 3.
     */
    public void setDownloading(int progress) {
        String percent = String.format("%d", progress);
        SpannableString span = new SpannableString(percent + "%");
        span.setSpan(new AbsoluteSizeSpan(
                getResources().getDimensionPixelSize(R.dimen.font_size_A),
                false), 0, percent.length(),
                Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

        span.setSpan(new AbsoluteSizeSpan(
                getResources().getDimensionPixelSize(R.dimen.font_size_H),
                false), percent.length(),
                percent.length() + 1,
                Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

        button.setText(span);
        button.setTextColor(getResources().getColor(R.color.ColorTextLight));
        button.setBackgroundDrawable(null);

        button.setVisibility(View.VISIBLE);
        iconView.setVisibility(View.VISIBLE);
        // Reads the icon's current width on each tick. Multiplying before dividing keeps integer
        // precision: 42 of a 300 px icon gives 12600 / 100 = 126 px, while dividing 42 / 100 first
        // would give 0.
        imageWidth = iconView.getWidth();
        progressLayout.getLayoutParams().width = progress * imageWidth / 100;
        progressLayout.requestLayout();
        // An empty right drawable means the view has just entered the downloading look: only then
        // are the mask icon set, the loading animation attached and restarted, and the overlay
        // shown. The setters that set label text clear the compound drawables, so leaving and
        // re-entering downloading runs this setup again.
        if (button.getCompoundDrawables()[2] == null) {
            iconView.setImageResource(getDownloadingMaskRes());
            button.setCompoundDrawables(null, null, loadingAnimation, null);
            loadingAnimation.stop();
            loadingAnimation.start();
            progressLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Takes the percent from the controller's game, so the controller and its game must be set.
     */
    public void setDownloading() {
        int progress = downloadController.game.mDataStatus
                .getDownloadPercent();
        setDownloading(progress);
    }

    public void setNewest() {
        button.setText("打开");
        button.setCompoundDrawables(null, null, null, null);
        button.setVisibility(View.VISIBLE);
        button.setTextColor(getResources().getColorStateList(R.color.text_green_white));
        button.setBackgroundResource(getPostBackgroundRes());
        iconView.setVisibility(View.VISIBLE);
        iconView.setImageResource(getSubBackgroundRes());
        progressLayout.setVisibility(View.INVISIBLE);
    }

    /**
     * Uses the cached imageWidth instead of measuring, so before the first layout pass the overlay
     * width comes out 0. The overlay stays visible at the frozen percent while the label changes.
     */
    public void setPaused() {
        int progress = downloadController.game.mDataStatus
                .getDownloadPercent();
        progressLayout.getLayoutParams().width = progress * imageWidth / 100;
        progressLayout.requestLayout();
        progressLayout.setVisibility(View.VISIBLE);
        button.setText("继续");
        button.setCompoundDrawables(null, null, null, null);
        button.setTextColor(getResources().getColor(R.color.ColorTextLight));
        button.setBackgroundResource(getPostBackgroundRes());
        button.setVisibility(View.VISIBLE);
        // The right drawable was just cleared, so centerContent puts back the button's saved
        // paddings straight away instead of at the next draw.
        button.centerContent();
        iconView.setVisibility(View.VISIBLE);
        iconView.setImageResource(getDownloadingMaskRes());
    }

    /**
     * Same frozen-progress look as setPaused, with a waiting-for-wifi label.
     */
    public void setWaitingWifi() {
        int progress = downloadController.game.mDataStatus
                .getDownloadPercent();
        progressLayout.getLayoutParams().width = progress * imageWidth / 100;
        progressLayout.requestLayout();
        progressLayout.setVisibility(View.VISIBLE);
        button.setText("等待wifi");
        button.setCompoundDrawables(null, null, null, null);
        button.setTextColor(getResources().getColor(R.color.ColorTextLight));
        button.setBackgroundResource(getPostBackgroundRes());
        button.setVisibility(View.VISIBLE);
        button.centerContent();
        iconView.setVisibility(View.VISIBLE);
        iconView.setImageResource(getDownloadingMaskRes());
    }

    public void setUpdate() {
        button.setText("更新");
        button.setCompoundDrawables(null, null, null, null);
        button.setTextColor(getResources().getColor(R.color.ColorTextLight));
        button.setBackgroundResource(getPostBackgroundRes());
        button.setVisibility(View.VISIBLE);
        progressLayout.setVisibility(View.INVISIBLE);

        iconView.setVisibility(View.VISIBLE);
        iconView.setImageResource(getMainBackgroundRes());
    }

    public void setInstall() {
        button.setText("安装");
        button.setCompoundDrawables(null, null, null, null);
        button.setTextColor(getResources().getColorStateList(R.color.text_green_white));
        button.setBackgroundResource(getPostBackgroundRes());
        button.setVisibility(View.VISIBLE);
        progressLayout.setVisibility(View.INVISIBLE);

        iconView.setVisibility(View.VISIBLE);
        iconView.setImageResource(getSubBackgroundRes());

        hideProgress();
    }

    /**
     * Install and update variants drawn on the red icon background; the install variant uses
     * new_color_4 for its text.
     */
    public void setReplaceInstall() {
        button.setText("安装");
        button.setCompoundDrawables(null, null, null, null);
        button.setTextColor(getResources().getColor(R.color.new_color_4));
        button.setBackgroundResource(getPostBackgroundRes());
        iconView.setVisibility(View.VISIBLE);
        iconView.setImageResource(getRedBackgroundRes());
        progressLayout.setVisibility(View.INVISIBLE);

    }

    public void setReplaceUpdate() {

        button.setText("更新");
        button.setCompoundDrawables(null, null, null, null);
        button.setTextColor(getResources().getColor(R.color.ColorTextLight));
        button.setBackgroundResource(getPostBackgroundRes());
        iconView.setVisibility(View.VISIBLE);
        iconView.setImageResource(getRedBackgroundRes());
        progressLayout.setVisibility(View.INVISIBLE);
    }

    public void setdownload() {
        button.setText("下载");
        button.setCompoundDrawables(null, null, null, null);
        button.setVisibility(View.VISIBLE);
        button.setTextColor(getResources().getColor(R.color.ColorTextLight));
        button.setBackgroundResource(getPostBackgroundRes());
        progressLayout.setVisibility(View.INVISIBLE);

        iconView.setVisibility(View.VISIBLE);
        iconView.setImageResource(getMainBackgroundRes());

    }

    public void setPending() {
        button.setText("等待");
        button.setCompoundDrawables(null, null, null, null);
        button.setTextColor(getResources().getColor(R.color.ColorTextLight));
        button.setBackgroundResource(getPostBackgroundRes());
        button.setVisibility(View.VISIBLE);

        iconView.setVisibility(View.VISIBLE);
        iconView.setImageResource(getMainBackgroundRes());
    }

    /**
     * The label comes from the game's payExtendInfo: price 0 shows the free label, any other price
     * goes through PriceFormatter. An originalPrice other than -1 is appended after a space,
     * struck through and set in new_font_D; with a 4-character price and a 5-character original
     * the text has 10 characters and both spans cover indexes 5 to 10.
     */
    public void setBuy() {
        // When payExtendInfo is null the label text stays as the previous state set it, and only
        // colors and layers change.
        if (downloadController.game.payExtendInfo != null) {
            GamePayExtendInfo extendInfo = downloadController.game.payExtendInfo;
            String price = "";
            if (extendInfo.price == 0) {
                price = "免费";
            } else {
                price = PriceFormatter.format(extendInfo.price, false);
            }

            if (extendInfo.originalPrice != -1) {
                String originPrice = PriceFormatter.format(extendInfo.originalPrice, false);

                SpannableString span = new SpannableString(
                        price + " " + originPrice);
                span.setSpan(new StrikethroughSpan(),
                        price.length() + 1,
                        span.length(),
                        Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

                span.setSpan(new AbsoluteSizeSpan(getResources().getDimensionPixelSize(R.dimen.new_font_D), false),
                        price.length() + 1, span.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                button.setText(span);
            } else {
                button.setText(price);
            }

        }

        button.setVisibility(View.VISIBLE);
        button.setTextColor(getResources().getColor(R.color.ColorTextLight));
        button.setBackgroundResource(getPostBackgroundRes());
        progressLayout.setVisibility(View.INVISIBLE);

        iconView.setVisibility(View.VISIBLE);
        iconView.setImageResource(getMainBackgroundRes());
    }

    /**
     * The unavailable looks share the disabled text color and the sub-line icon;
     * setUnavailableBackground is the one that gives the button the post background.
     */
    private void setUnavailable() {
        button.setText("暂无下载");
        button.setCompoundDrawables(null, null, null, null);
        button.setTextColor(getResources().getColor(R.color.ColorButtonTextDisable));
        button.setBackgroundDrawable(null);
        button.setVisibility(View.VISIBLE);
        progressLayout.setVisibility(View.INVISIBLE);

        iconView.setVisibility(View.VISIBLE);
        iconView.setImageResource(getSubLineRes());
    }

    private void setUnavailableCompact() {
        button.setText("暂无下载");
        button.setCompoundDrawables(null, null, null, null);
        button.setTextColor(getResources().getColor(R.color.ColorButtonTextDisable));
        button.setBackgroundDrawable(null);
        button.setVisibility(View.VISIBLE);
        progressLayout.setVisibility(View.INVISIBLE);

        iconView.setVisibility(View.VISIBLE);
        iconView.setImageResource(getSubLineRes());
    }

    private void setUnavailableBackground() {
        button.setText("暂无下载");
        button.setCompoundDrawables(null, null, null, null);
        button.setTextColor(getResources().getColor(R.color.ColorButtonTextDisable));
        button.setBackgroundResource(getPostBackgroundRes());
        button.setVisibility(View.VISIBLE);
        progressLayout.setVisibility(View.INVISIBLE);

        iconView.setVisibility(View.VISIBLE);
        iconView.setImageResource(getSubLineRes());
    }

    public void setReservation() {
        button.setText("预约");
        button.setCompoundDrawables(null, null, null, null);
        button.setVisibility(View.VISIBLE);
        button.setTextColor(getResources().getColor(R.color.ColorTextLight));
        button.setBackgroundResource(getPostBackgroundRes());
        progressLayout.setVisibility(View.INVISIBLE);

        iconView.setVisibility(View.VISIBLE);
        iconView.setImageResource(getMainBackgroundRes());
    }

    public void setReserved() {
        button.setText("已预约");
        button.setCompoundDrawables(null, null, null, null);
        button.setVisibility(View.VISIBLE);
        button.setTextColor(getResources().getColorStateList(R.color.text_green_white));
        button.setBackgroundResource(getPostBackgroundRes());
        iconView.setVisibility(View.VISIBLE);
        iconView.setImageResource(getSubBackgroundRes());
        progressLayout.setVisibility(View.INVISIBLE);
    }

    /**
     * Completion look; it does not hide the overlay first, so hideProgress collapses it with the
     * animation when it is still showing.
     */
    public void setTransferComplete() {
        button.setText("完成");
        button.setCompoundDrawables(null, null, null, null);
        button.setTextColor(getResources().getColorStateList(R.color.text_green_white));
        button.setBackgroundResource(getPostBackgroundRes());
        button.setVisibility(View.VISIBLE);
        iconView.setVisibility(View.VISIBLE);
        iconView.setImageResource(getSubBackgroundRes());
        hideProgress();
    }

    public void setTesting() {
        button.setText("参与测试");
        button.setCompoundDrawables(null, null, null, null);
        button.setVisibility(View.VISIBLE);
        button.setTextColor(getResources().getColor(R.color.ColorTextLight));
        button.setBackgroundResource(getPostBackgroundRes());
        progressLayout.setVisibility(View.INVISIBLE);

        iconView.setVisibility(View.VISIBLE);
        iconView.setImageResource(getMainBackgroundRes());
    }

    /**
     * Maps the controller's numeric status codes to looks. Several codes share a look: 4 and 7
     * show downloading; 2, 9, 10 and 12 show update; 3, 11 and 13 show install. Any code outside 0
     * to 21 leaves the view unchanged.
     */
    @Override
    public void onStatusUpdate(int status) {
        switch (status)
        {
        case 0:
            setdownload();
            break;
        case 1:
            setNewest();
            break;
        case 2:
            setUpdate();
            break;
        case 3:
            setInstall();
            break;
        case 4:
            setDownloading();
            break;
        case 5:
            setPaused();
            break;
        case 6:
            setPending();
            break;
        case 7:
            setDownloading();
            break;
        case 8:
            setFailed();
            break;
        case 9:
            setUpdate();
            break;
        case 10:
            setUpdate();
            break;
        case 11:
            setInstall();
            break;
        case 12:
            setUpdate();
            break;
        case 13:
            setInstall();
            break;
        case 14:
            setUnavailable();
            break;
        case 15:
            setUnavailableBackground();
            break;
        case 16:
            setUnavailableCompact();
            break;
        case 17:
            setBuy();
            break;
        case 18:
            setWaitingWifi();
            break;
        case 19:
            setReservation();
            break;
        case 20:
            setReserved();
            break;
        case 21:
            setTesting();
            break;
        default:
            break;
        }

    }

}
