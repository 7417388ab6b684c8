/*
 * Drives a round download button for one game from status codes sent by a GameDownloadController.
 * The view creates that controller as its presenter in initViews, sends every tap to it, and gets
 * each new state back through onStatusUpdate. onStatusUpdate maps the code to one show* method.
 * Each show* method picks which of the overlapping children are visible: the icon and size group,
 * the price group, the pending frame animation, or the centered text button. It then resets or
 * restyles the shared background image. While a download runs, an ease-in/ease-out pair loops on
 * that background until the `animating` flag is cleared. setActivity can be called only after
 * construction, because the presenter is created inside the constructors.
 */
package com.netease.bluebox.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Paint;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.netease.bluebox.AppContext;
import com.netease.bluebox.R;
import com.netease.bluebox.data.DataControl;
import com.netease.bluebox.data.GamePayExtendInfo;

import unnamed.CommonUtils;
import unnamed.GameDownloadController;
import unnamed.ImageHelper;
import unnamed.PriceFormatter;
import unnamed.VectorDrawableUtils;

public class CircleDownloadStateView extends RelativeLayout
        implements GameDownloadController.StatusCallback {

    private LayoutInflater inflater;
    private Context context;

    private ImageView pendingImg;
    private View priceGroup;
    private TextView priceText;
    private ImageView icon;
    private TextView originPrice;
    private View downloadGroup;
    private ImageView downloadImg;
    private TextView downloadSize;
    private ImageView downloadBg;
    private Button downloadBtn;
    private ImageView openImg;
    private AnimationDrawable downloadAnim;

    /**
     * Byte count shown under the icon in the download, update, continue, price and download-again
     * states. It stays 0 until setPackageSize is called.
     */
    private long packageSize = 0;
    /**
     * True only while the downloading pulse is running. Both animation listeners check it before
     * starting the other half of the loop.
     */
    private boolean animating = false;
    private Animation easeInAnim;
    private Animation easeOutAnim;

    private float alpha = 1;
    private float alphaStep = -1;
    private Handler handler = new Handler();
    private Runnable alphaRunnable = new Runnable() {
        @Override
        public void run() {
            alpha += (0.030000001f * alphaStep);
            if (alpha < 0.3f) {
                alpha = 0.3f;
                alphaStep = 1;
            } else if (alpha > 1) {
                alpha = 1;
                alphaStep = -1;
            }

            downloadBg.setAlpha(alpha);
            handler.postDelayed(alphaRunnable, 50);
        }
    };

    /**
     * Created in initViews, so it is non-null after any of the three constructors returns.
     */
    public GameDownloadController presenter;

    public CircleDownloadStateView(Context context) {
        super(context);
        inflater = LayoutInflater.from(context);
        this.context = context;
        initViews();
    }
    public CircleDownloadStateView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflater = LayoutInflater.from(context);
        this.context = context;
        initViews();
    }
    public CircleDownloadStateView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        inflater = LayoutInflater.from(context);
        this.context = context;
        initViews();
    }

    /**
     * Only forwards the activity to the presenter.
     */
    public void setActivity(Activity activity) {
        presenter.setActivity(activity);
    }

    private void initViews() {
        // attachToRoot is true, so the layout's children become children of this view. Every
        // findViewById below relies on that.
        inflater.inflate(R.layout.circle_download_state, this, true);
        pendingImg = (ImageView) findViewById(R.id.download_pending_img);
        ImageHelper.tintImageView(pendingImg);
        priceGroup = findViewById(R.id.price_group);
        priceText = (TextView) findViewById(R.id.price_text);
        originPrice = (TextView) findViewById(R.id.origin_price);
        // setFlags replaces all of the paint's flags, so anti-aliasing is set again together with
        // strike-through.
        originPrice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
        icon = (ImageView) findViewById(R.id.icon);
        downloadGroup = findViewById(R.id.download_group);
        downloadImg = (ImageView) findViewById(R.id.download_img);
        downloadSize = (TextView) findViewById(R.id.download_size);
        downloadBg = (ImageView) findViewById(R.id.download_bg);
        // The presenter is created before the click listener, so a tap anywhere on the view always
        // has a controller to call.
        presenter = new GameDownloadController(this, context);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                presenter.onActionClick();
            }
        });

        downloadBtn = (Button) findViewById(R.id.download_btn);

        // Loaded once and shared by every call to showPending, which restarts it each time.
        downloadAnim = (AnimationDrawable) getResources().getDrawable(R.anim.anim_download);
        openImg = (ImageView) findViewById(R.id.open_img);

        // The two animations start each other from onAnimationEnd. Ease-in ends and starts
        // ease-out, ease-out ends and starts ease-in, so the background pulses until resetState
        // sets `animating` to false.
        easeInAnim = AnimationUtils.loadAnimation(AppContext.getInstance(), R.anim.circle_download_ease_in);
        easeInAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (animating) {
                    downloadBg.startAnimation(easeOutAnim);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        easeOutAnim = AnimationUtils.loadAnimation(AppContext.getInstance(), R.anim.circle_download_ease_out);
        easeOutAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (animating) {
                    downloadBg.startAnimation(easeInAnim);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    @Override
    protected void onDetachedFromWindow() {
        // Removes the presenter from DataControl's listeners when the view leaves the window,
        // before the base class finishes detaching.
        DataControl.getInstance().unregisterListener(presenter);
        super.onDetachedFromWindow();
    }

    @Override
    public void onStatusUpdate(int status) {
        // Several codes share one screen: 0 and 8 show download; 1, 3, 11 and 13 show open; 2, 9,
        // 10 and 12 show update. A code outside 0–21 is ignored, so the previous state stays on
        // screen.
        switch (status) {
            case 0:
                showDownload();
                break;
            case 1:
                showOpen();
                break;
            case 2:
                showUpdate();
                break;
            case 3:
                showOpen();
                break;
            case 4:
                showDownloading();
                break;
            case 5:
                showContinue();
                break;
            case 6:
                showPending();
                break;
            case 7:
                showDownloadComplete();
                break;
            case 8:
                showDownload();
                break;
            case 9:
                showUpdate();
                break;
            case 10:
                showUpdate();
                break;
            case 11:
                showOpen();
                break;
            case 12:
                showUpdate();
                break;
            case 13:
                showOpen();
                break;
            case 14:
                showBeta();
                break;
            case 15:
                showTestEnded();
                break;
            case 16:
                showClosed();
                break;
            case 17:
                showPrice();
                break;
            case 18:
                showEmpty();
                break;
            case 19:
                showReservation();
                break;
            case 20:
                showReserved();
                break;
            case 21:
                showDownloadAgain();
                break;
            default:
                break;
        }
    }

    /**
     * The size is stored first, then the presenter is asked to update its status, so any state
     * redrawn after this reads the new value.
     */
    public void setPackageSize(long size) {
        packageSize = size;
        presenter.updateStatus();
    }

    /**
     * `animating` is cleared before clearAnimation. If clearing the running animation fires
     * onAnimationEnd, the listener then sees false and does not chain the next half. The alpha and
     * image are restored because the open and closed states change them.
     */
    private void resetState() {
        animating = false;
        downloadBg.clearAnimation();
        downloadBg.setAlpha(1f);
        downloadBg.setImageResource(R.drawable.btn_download_circle_bg);
    }

    /**
     * Same layout as showDownload but with the update icon. The size label shows packageSize, for
     * example "0" formatted when no size was set.
     */
    private void showUpdate() {
        downloadGroup.setVisibility(VISIBLE);
        downloadSize.setVisibility(VISIBLE);
        openImg.setVisibility(GONE);
        downloadImg.setVisibility(VISIBLE);
        downloadImg.setImageDrawable(VectorDrawableUtils.getTintedVector(R.drawable.icon_72_xq_update, R.color.ColorIconInvert));
        priceGroup.setVisibility(GONE);
        pendingImg.setVisibility(GONE);
        downloadBtn.setVisibility(GONE);
        downloadSize.setText(CommonUtils.formatFileSize(packageSize));
        resetState();
    }

    private void showDownload() {
        downloadGroup.setVisibility(VISIBLE);
        downloadSize.setVisibility(VISIBLE);
        openImg.setVisibility(GONE);
        priceGroup.setVisibility(GONE);
        downloadImg.setVisibility(VISIBLE);
        downloadImg.setImageDrawable(VectorDrawableUtils.getTintedVector(R.drawable.icon_72_xq_download, R.color.ColorIconInvert));
        pendingImg.setVisibility(GONE);
        downloadBtn.setVisibility(GONE);
        downloadSize.setText(CommonUtils.formatFileSize(packageSize));
        resetState();
    }

    /**
     * Hides the icon group and the pending animation and shows the text button, which carries the
     * percentage.
     */
    private void showDownloading() {
        downloadGroup.setVisibility(GONE);
        pendingImg.setVisibility(GONE);
        downloadBtn.setVisibility(VISIBLE);

        // The guard keeps repeated progress callbacks from restarting the pulse. Only the first
        // downloading update starts it.
        if (!animating) {
            animating = true;
            downloadBg.startAnimation(easeInAnim);
        }
        downloadBg.setImageResource(R.drawable.btn_download_circle_bg);

        // The percent comes straight from the game's data status. For example, 42 shows as "42%".
        int progress = presenter.game.mDataStatus.getDownloadPercent();
        String progressText = progress + "%";
        downloadBtn.setText(progressText);
    }

    private void showDownloadComplete() {
        downloadGroup.setVisibility(GONE);
        pendingImg.setVisibility(GONE);
        downloadBtn.setVisibility(VISIBLE);

        presenter.game.mDataStatus.getDownloadPercent();
        // The label is fixed at 100% here, and resetState stops the pulse that showDownloading
        // started.
        int progress = 100;
        String progressText = progress + "%";
        downloadBtn.setText(progressText);
        resetState();
    }

    /**
     * Shows the frame animation in place of the icon group and the text button.
     */
    private void showPending() {
        downloadGroup.setVisibility(GONE);
        pendingImg.setVisibility(VISIBLE);
        pendingImg.setImageDrawable(downloadAnim);
        downloadBtn.setVisibility(GONE);
        // start() has no effect on an AnimationDrawable that is already running, so stop() comes
        // first to restart it from its first frame.
        downloadAnim.stop();
        downloadAnim.start();
        resetState();
    }

    private void showContinue() {
        downloadGroup.setVisibility(VISIBLE);
        downloadSize.setVisibility(VISIBLE);
        openImg.setVisibility(GONE);
        priceGroup.setVisibility(GONE);
        downloadImg.setVisibility(VISIBLE);
        downloadImg.setImageDrawable(VectorDrawableUtils.getTintedVector(R.drawable.icon_72_xq_continue, R.color.ColorIconInvert));
        pendingImg.setVisibility(GONE);
        downloadBtn.setVisibility(GONE);
        downloadSize.setText(CommonUtils.formatFileSize(packageSize));
        resetState();
    }

    private void showEmpty() {
    }

    /**
     * Shows the open image and hides both the size label and the download icon, though the icon's
     * drawable is still replaced.
     */
    private void showOpen() {
        downloadGroup.setVisibility(VISIBLE);
        downloadSize.setVisibility(GONE);
        openImg.setVisibility(VISIBLE);
        downloadImg.setVisibility(GONE);
        downloadImg.setImageDrawable(VectorDrawableUtils.getTintedVector(R.drawable.icon_72_xq_down, R.color.ColorIconInvert));
        priceGroup.setVisibility(GONE);
        downloadBtn.setVisibility(GONE);
        pendingImg.setVisibility(GONE);
        resetState();

        // Must come after resetState, which sets alpha back to 1. The open state keeps the
        // background dimmed to 0.3.
        downloadBg.setAlpha(0.3f);
    }

    /**
     * The text is the game's beta description, a line break, and a fixed suffix. getDimension
     * already returns pixels, so the size is applied with COMPLEX_UNIT_PX to avoid scaling it
     * twice.
     */
    private void showBeta() {
        downloadGroup.setVisibility(GONE);
        pendingImg.setVisibility(GONE);
        downloadBtn.setVisibility(VISIBLE);
        downloadBtn.setText(presenter.game.mBetaDescription + "\n开测");
        downloadBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.font_size_C));
        downloadBg.setImageResource(R.drawable.btn_download_circle_bg);
    }

    /**
     * Uses the gray circle drawable in place of the normal background, with a fixed two-line
     * label.
     */
    private void showClosed() {
        downloadGroup.setVisibility(GONE);
        pendingImg.setVisibility(GONE);
        downloadBtn.setVisibility(VISIBLE);
        downloadBtn.setText("下载\n" + "已关闭");
        downloadBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.font_size_C));
        downloadBg.setImageResource(R.drawable.shape_circle_gray);
    }

    /**
     * Same layout as showClosed with a different fixed label.
     */
    private void showTestEnded() {
        downloadGroup.setVisibility(GONE);
        pendingImg.setVisibility(GONE);
        downloadBtn.setVisibility(VISIBLE);
        downloadBtn.setText("内测\n" + "已结束");
        downloadBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.font_size_C));
        downloadBg.setImageResource(R.drawable.shape_circle_gray);
    }

    private void showPrice() {
        downloadGroup.setVisibility(VISIBLE);
        downloadSize.setVisibility(VISIBLE);
        openImg.setVisibility(GONE);
        // INVISIBLE rather than GONE, so the icon keeps its space and the price group lines up
        // where the icon would be.
        downloadImg.setVisibility(INVISIBLE);
        priceGroup.setVisibility(VISIBLE);
        pendingImg.setVisibility(GONE);
        downloadBtn.setVisibility(GONE);

        // When payExtendInfo is null, the price views keep whatever text and visibility they had
        // before. Only the size label and background are refreshed.
        if (presenter.game.payExtendInfo != null) {
            GamePayExtendInfo info = presenter.game.payExtendInfo;
            // An original price of -1 hides the struck-through old price. Any other value is
            // formatted and shown.
            if (info.originalPrice != -1) {
                originPrice.setVisibility(VISIBLE);
                originPrice.setText(PriceFormatter.format(info.originalPrice, false));
            } else {
                originPrice.setVisibility(GONE);
            }
            String priceStr;
            // A price of 0 shows a fixed label instead of a formatted amount and hides the
            // currency icon. For example, price 0 hides the icon, and any non-zero price shows it
            // tinted.
            if (info.price == 0) {
                priceStr = "免费";
            } else {
                priceStr = PriceFormatter.format(info.price, false);
            }
            priceText.setText(priceStr);
            if (info.price != 0) {
                Drawable iconDrawable = VectorDrawableUtils.getTintedVector(R.drawable.icon_36_yozuan, R.color.ColorIconInvert);
                icon.setVisibility(VISIBLE);
                icon.setImageDrawable(iconDrawable);
            } else {
                icon.setVisibility(GONE);
            }

        }
        downloadSize.setText(CommonUtils.formatFileSize(packageSize));
        resetState();
    }

    /**
     * The size label is reused for a fixed text here instead of the package size. showReserved
     * differs only in that text.
     */
    private void showReservation() {
        downloadGroup.setVisibility(VISIBLE);
        downloadSize.setVisibility(VISIBLE);
        openImg.setVisibility(GONE);
        priceGroup.setVisibility(GONE);
        downloadImg.setVisibility(VISIBLE);
        downloadImg.setImageDrawable(VectorDrawableUtils.getTintedVector(R.drawable.icon_72_reservation, R.color.ColorIconInvert));
        pendingImg.setVisibility(GONE);
        downloadBtn.setVisibility(GONE);
        downloadSize.setText("预约");
        resetState();
    }

    private void showReserved() {
        downloadGroup.setVisibility(VISIBLE);
        downloadSize.setVisibility(VISIBLE);
        openImg.setVisibility(GONE);
        priceGroup.setVisibility(GONE);
        downloadImg.setVisibility(VISIBLE);
        downloadImg.setImageDrawable(VectorDrawableUtils.getTintedVector(R.drawable.icon_72_reservation, R.color.ColorIconInvert));
        pendingImg.setVisibility(GONE);
        downloadBtn.setVisibility(GONE);
        downloadSize.setText("已预约");
        resetState();
    }

    /**
     * Same children and icon as showDownload, reached through status code 21 instead.
     */
    private void showDownloadAgain() {
        downloadGroup.setVisibility(VISIBLE);
        downloadSize.setVisibility(VISIBLE);
        openImg.setVisibility(GONE);
        priceGroup.setVisibility(GONE);
        downloadImg.setVisibility(VISIBLE);
        downloadImg.setImageDrawable(VectorDrawableUtils.getTintedVector(R.drawable.icon_72_xq_download, R.color.ColorIconInvert));
        pendingImg.setVisibility(GONE);
        downloadBtn.setVisibility(GONE);
        downloadSize.setText(CommonUtils.formatFileSize(packageSize));
        resetState();
    }
}
