/*
 * Circular buy/download control that inflates circle_download_state into itself and starts a
 * payment for presenter.game.id when tapped. A GameDownloadController created in initViews calls
 * back into onStatusUpdate. That method shows or hides rootView from the game's paid flags and,
 * for an owned paid game that is not a reservation, switches to price mode through showPaidPrice.
 * pulseRunnable and resetDownloadBg share alpha, alphaStep and animating to fade the download
 * background and restore it. The controller is removed from DataControl's listeners on detach.
 */
package com.netease.bluebox.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.netease.bluebox.R;
import com.netease.bluebox.activity.BaseActivity;
import com.netease.bluebox.data.DataControl;
import com.netease.bluebox.data.GamePayExtendInfo;

import unnamed.GameDownloadController;
import unnamed.ImageHelper;
import unnamed.PayManager;
import unnamed.PriceFormatter;
import unnamed.VectorDrawableUtils;

public class CircleBuyView extends RelativeLayout implements GameDownloadController.StatusCallback {

    /**
     * Kept because the click handler casts it to BaseActivity, so the view must be created with
     * such a context.
     */
    private Context context;
    public CircleBuyView(Context context) {
        super(context);
        this.inflater = LayoutInflater.from(context);
        this.context = context;
        initViews();
    }

    public CircleBuyView(Context context, AttributeSet attrs) {
        super(context,attrs);
        this.inflater = LayoutInflater.from(context);
        this.context = context;
        initViews();
    }

    public CircleBuyView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context,attrs,defStyleAttr);
        this.inflater = LayoutInflater.from(context);
        this.context = context;
        initViews();
    }

    private LayoutInflater inflater;


    private View rootView;

    private View priceGroup;
    private TextView priceText;
    private TextView originPriceText;
    private ImageView iconImg;
    private ImageView downloadPendingImg;

    private View downloadGroup;
    private ImageView downloadImg;
    private ImageView openImg;
    private TextView downloadSizeText;
    private ImageView downloadBg;
    private Button downloadBtn;

    /**
     * presenter is assigned in initViews, which every constructor runs, so this works at any point
     * after construction.
     */
    public void setActivity(Activity activity) {
        presenter.setActivity(activity);
    }

    private void initViews() {
        // attachToRoot is true here, so the layout's children go straight into this RelativeLayout
        // and keep their XML layout params.
        inflater.inflate(R.layout.circle_download_state, this, true);

        rootView = findViewById(R.id.root);

        downloadPendingImg = (ImageView)findViewById(R.id.download_pending_img);
        ImageHelper.tintImageView(downloadPendingImg);

        priceGroup = findViewById(R.id.price_group);
        priceText = (TextView) findViewById(R.id.price_text);
        originPriceText = (TextView) findViewById(R.id.origin_price);
        originPriceText.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
        iconImg = (ImageView)findViewById(R.id.icon);

        downloadGroup = findViewById(R.id.download_group);
        downloadImg = (ImageView)findViewById(R.id.download_img);
        downloadSizeText = (TextView) findViewById(R.id.download_size);
        // Hidden from the start; no method in this class shows it again.
        downloadSizeText.setVisibility(GONE);
        downloadBg = (ImageView)findViewById(R.id.download_bg);

        openImg = (ImageView) findViewById(R.id.open_img);

        // Created after every view lookup, so any callback the controller makes finds the fields
        // already assigned.
        presenter = new GameDownloadController(this, context);

        downloadBtn = (Button) findViewById(R.id.download_btn);

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                PayManager.getInstance().startPay(presenter.game.id, (BaseActivity) context, new PayManager.PayCallback() {
                    @Override
                    public void onSuccess() {

                    }

                    @Override
                    public void onFailure(int errCode, String message) {

                    }

                    @Override
                    public void onCancel() {

                    }
                });
            }
        });
    }

    public GameDownloadController presenter;

    @Override
    protected void onDetachedFromWindow() {
        // Removes the controller from DataControl's listeners before the framework's own detach
        // handling runs.
        DataControl.getInstance().unregisterListener(presenter);
        super.onDetachedFromWindow();
    }

    @Override
    public void onStatusUpdate(int targetStatus) {
        // Same decision as in BuyAgainDownloadStateView, except that status 1 only shows rootView
        // without calling showPaidPrice. The inner groups keep whatever visibility they had
        // before.
        if (presenter.game.isPaidGame) {
            if (presenter.game.isPaid() && !presenter.game.isReservationGame()) {
                rootView.setVisibility(VISIBLE);
                showPaidPrice();
            } else {
                switch (targetStatus) {
                    case 1:
                        rootView.setVisibility(VISIBLE);
                        break;
                    default:
                        rootView.setVisibility(GONE);
                        break;
                }
            }
        } else {
            rootView.setVisibility(GONE);
        }
    }

    /**
     * Current background alpha and its direction: -1 fades toward 0.3 and +1 brightens toward 1.0.
     * They start at full opacity, fading.
     */
    private float alpha = 1.0f;
    private float alphaStep = -1.0f;

    private Handler handler = new Handler();
    private boolean animating = false;

    // Pulses the download background's alpha between 0.3 and 1.0
    private Runnable pulseRunnable = new Runnable() {
        @Override
        public void run() {
            // Each tick moves alpha by about 0.03. Starting at 1.0, tick 24 gives 0.28, which is
            // clamped to 0.3 and reverses direction, so each half-cycle takes about 24 × 50 ms ≈
            // 1.2 s.
            alpha += (0.030000001f * alphaStep);
            if(alpha <0.3f) {
                alpha = 0.3f;
                alphaStep = 1.0f;
            }
            else if(alpha > 1.0f) {
                alpha = 1.0f;
                alphaStep = -1.0f;
            }

            downloadBg.setAlpha(alpha);
            // Reposts itself every 50 ms, so once posted it keeps running until it is removed from
            // handler.
            handler.postDelayed(pulseRunnable, 50);
        }
    };

    /**
     * Returns the background to its static look: full alpha, the default circle drawable, and
     * animating cleared.
     */
    private void resetDownloadBg() {
        animating = false;
        downloadBg.clearAnimation();
        downloadBg.setAlpha(1.0f);
        downloadBg.setImageResource(R.drawable.btn_download_circle_bg);
    }

    /**
     * Price mode. downloadImg becomes INVISIBLE rather than GONE, so it keeps its space in the
     * circle while the price group shows over it.
     */
    private void showPaidPrice() {
        downloadGroup.setVisibility(VISIBLE);
        openImg.setVisibility(GONE);
        downloadImg.setVisibility(INVISIBLE);
        priceGroup.setVisibility(VISIBLE);
        downloadPendingImg.setVisibility(GONE);
        downloadBtn.setVisibility(GONE);

        // When payExtendInfo is null, the price texts keep their previous contents, but the
        // visibility changes above still apply.
        if (presenter.game.payExtendInfo != null) {
            GamePayExtendInfo paidInfo = presenter.game.payExtendInfo;

                // -1 means there is no original price to show struck through
                if (paidInfo.originalPrice != -1) {
                    originPriceText.setVisibility(VISIBLE);
                    originPriceText.setText(PriceFormatter.format(paidInfo.originalPrice, false));
                } else {
                    originPriceText.setVisibility(GONE);
                }

                String textContent;
                // Only an exact zero gets the fixed text and a hidden icon; every other price is
                // formatted and shows the tinted icon.
                if (paidInfo.price == 0)
                    textContent = "免费";
                else
                    textContent = PriceFormatter.format(paidInfo.price, false);


                priceText.setText(textContent);
                if(paidInfo.price!=0) {
                    // The tinted drawable is rebuilt on each call rather than cached.
                    Drawable bg = VectorDrawableUtils.getTintedVector(R.drawable.icon_36_yozuan, R.color.ColorIconInvert);
                    iconImg.setVisibility(VISIBLE);
                    iconImg.setImageDrawable(bg);
                } else
                    iconImg.setVisibility(GONE);
        }

        // Runs whether or not payExtendInfo was present, so price mode always ends with a static
        // background.
        resetDownloadBg();
    }
}
