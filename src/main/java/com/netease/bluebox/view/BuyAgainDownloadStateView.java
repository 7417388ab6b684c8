/*
 * Shows a centered button with a fixed label, the current price, an optional struck-through
 * original price and a tinted icon, and starts a payment for the controller's game when tapped. A
 * GameDownloadController is built in initViews with this view as its StatusCallback. It reports
 * through onStatusUpdate, which decides visibility from the game's paid flags and then refreshes
 * the texts through updatePriceViews. Both of those methods and the click handler read
 * presenter.game, so the controller has to exist before any of them runs.
 */
package com.netease.bluebox.view;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.netease.bluebox.AppContext;
import com.netease.bluebox.R;
import com.netease.bluebox.activity.BaseActivity;
import com.netease.bluebox.data.GamePayExtendInfo;

import unnamed.CommonUtils;
import unnamed.GameDownloadController;
import unnamed.PayManager;
import unnamed.PriceFormatter;
import unnamed.VectorDrawableUtils;

public class BuyAgainDownloadStateView extends FrameLayout implements GameDownloadController.StatusCallback {

    public BuyAgainDownloadStateView(Context context) {
        super(context);
        initViews();
    }

    public BuyAgainDownloadStateView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public BuyAgainDownloadStateView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    /**
     * Assigned once in initViews from the inflated layout. countText holds the struck-through
     * original price and downloadText the current price.
     */
    TextView titleText, downloadText, countText;
    ImageView iconImage;


    private void initViews() {
        // Created before anything else because updatePriceViews, called at the end of this method,
        // reads presenter.game.
        presenter = new GameDownloadController(this, getContext());

        // Inflating with a null parent drops the layout root's XML layout params. Explicit
        // WRAP_CONTENT params centered with Gravity.CENTER are therefore passed to addView
        // instead.
        addView(LayoutInflater.from(getContext()).inflate(R.layout.download_view_single, null, false),
                new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        titleText = (TextView) findViewById(R.id.buy_again_text);
        downloadText = (TextView) findViewById(R.id.download_txt);
        countText = (TextView) findViewById(R.id.download_count);
        countText.setPadding(CommonUtils.dpToPx(4),0,0,0);
        titleText.setTypeface(AppContext.getInstance().defaultTypeface);
        titleText.setVisibility(VISIBLE);
        titleText.setText("再次购买");
        downloadText.setTypeface(AppContext.getInstance().defaultTypeface);
        countText.setTypeface(AppContext.getInstance().defaultTypeface);
        // getDimensionPixelSize already returns pixels, so the unit must be PX. Passing SP here
        // would scale the size a second time.
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.new_font_E));
        downloadText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.new_font_D));
        countText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.new_font_D));
        // setFlags replaces every paint flag, which is why anti-aliasing is set again together
        // with strike-through.
        countText.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG|  Paint.ANTI_ALIAS_FLAG);
        iconImage = (ImageView) findViewById(R.id.icon);

        Drawable bg = VectorDrawableUtils.getTintedVector(R.drawable.icon_36_yozuan,R.color.ColorIconInvert);
        iconImage.setImageDrawable(bg);

        setBackgroundResource(R.drawable.btn_round);
        // If presenter.game or its payExtendInfo is still null at this point, updatePriceViews
        // hides the whole view until a later status update shows it.
        updatePriceViews();
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The cast requires the view to live in a BaseActivity context; any other context
                // throws ClassCastException on tap. presenter.game must also be non-null by the
                // time of the click.
                PayManager.getInstance().startPay(presenter.game.id, (BaseActivity) v.getContext(), new PayManager.PayCallback() {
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


    /**
     * All display decisions in this class read presenter.game, so whoever supplies the game does
     * it through this controller.
     */
    public GameDownloadController presenter;

    @Override
    public void onStatusUpdate(int targetStatus) {
        // Non-paid games are always hidden. A paid game that is already owned and is not a
        // reservation is always shown. Any other paid game is shown only for status 1. Example: a
        // paid, unowned game with targetStatus 1 becomes VISIBLE and has its prices refreshed,
        // while targetStatus 2 makes it GONE.
        if (presenter.game.isPaidGame) {
            if (presenter.game.isPaid() && !presenter.game.isReservationGame()) {
                setVisibility(VISIBLE);
                updatePriceViews();
            } else {
                switch (targetStatus) {
                    case 1:
                        setVisibility(VISIBLE);
                        updatePriceViews();
                        break;
                    default:
                        setVisibility(GONE);
                        break;
                }
            }
        } else {
            setVisibility(GONE);
        }
    }

    /**
     * Copies payExtendInfo into the three price views. When game or payExtendInfo is null, it
     * hides the whole view, which can undo the setVisibility(VISIBLE) that onStatusUpdate made
     * just before calling it.
     */
    private void updatePriceViews() {
        if (presenter.game != null && presenter.game.payExtendInfo != null) {
            if (presenter.game.payExtendInfo != null) {
                GamePayExtendInfo paidInfo = presenter.game.payExtendInfo;

                // -1 means there is no original price to show struck through
                if (paidInfo.originalPrice != -1) {
                    countText.setVisibility(VISIBLE);
                    countText.setText(PriceFormatter.format(paidInfo.originalPrice, false));
                } else {
                    countText.setVisibility(GONE);
                }

                String priceText;
                // Only an exact zero gets the fixed text and loses the icon (see below). Every
                // other value, negative ones included, goes through PriceFormatter.format with the
                // icon visible.
                if (paidInfo.price == 0)
                    priceText = "免费";
                else
                    priceText = PriceFormatter.format(paidInfo.price, false);


                downloadText.setText(priceText);
                if(paidInfo.price!=0) {
                    iconImage.setVisibility(VISIBLE);
                } else
                    iconImage.setVisibility(GONE);
            } else {
                downloadText.setText(null);
            }

        } else {
            setVisibility(GONE);
        }

    }
}
