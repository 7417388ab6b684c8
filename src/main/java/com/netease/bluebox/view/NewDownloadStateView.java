/*
 * Variant of the download button with a single overlay container that shows prices in the buy
 * state. Every state setter hides the container except setBuy, which fills in the original price,
 * the current price and the currency icon, and hides the inherited button instead. Several setters
 * replace the icon view's image with shape_main_line after the base class has set its own.
 * setDownloading replaces the button text with the download percentage.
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
import android.widget.LinearLayout;
import android.widget.TextView;

import com.netease.bluebox.AppContext;
import com.netease.bluebox.R;
import com.netease.bluebox.data.GamePayExtendInfo;

import unnamed.PriceFormatter;
import unnamed.VectorDrawableUtils;

public class NewDownloadStateView extends DownloadStateView {
    protected LinearLayout container;
    protected TextView downloadText, countText;
    private ImageView currencyIconView;

    public NewDownloadStateView(Context context) {
        this(context, null);
    }

    public NewDownloadStateView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NewDownloadStateView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Text sizes come from dimension resources as pixels, so they already include density
        // scaling.
        button.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.new_font_D));

        container = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.download_view_single, null);
        addView(container, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        container.setVisibility(INVISIBLE);
        container.setBackgroundResource(R.drawable.btn_more_comments);
        downloadText = (TextView) container.findViewById(R.id.download_txt);
        downloadText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.new_font_D));
        downloadText.setTypeface(AppContext.getInstance().defaultTypeface);
        countText = (TextView) container.findViewById(R.id.download_count);
        countText.setTypeface(AppContext.getInstance().defaultTypeface);
        countText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.new_font_C));
        // The left padding is 6 raw pixels and is not scaled by density.
        countText.setPadding(6, 0, 0, 0);
        currencyIconView = (ImageView) container.findViewById(R.id.icon);

    }

    @Override
    public void onStatusUpdate(int oldStatus) {
        // Hidden before the base class handles the update, so the container stays hidden unless a
        // later call such as setBuy shows it again.
        container.setVisibility(INVISIBLE);
        super.onStatusUpdate(oldStatus);
    }

    @Override
    public void setdownload() {
        super.setdownload();
        container.setVisibility(INVISIBLE);
    }

    @Override
    public void setPaused() {
        super.setPaused();
        container.setVisibility(INVISIBLE);
    }

    @Override
    public void setPending() {
        super.setPending();
        container.setVisibility(INVISIBLE);
    }

    @Override
    public void setUpdate() {
        super.setUpdate();
        container.setVisibility(INVISIBLE);
    }

    @Override
    public void setFailed() {
        super.setFailed();
        // Replaces whatever image the base class set on the icon view for this state.
        iconView.setImageResource(R.drawable.shape_main_line);
        container.setVisibility(INVISIBLE);
    }

    @Override
    public void setInstall() {
        super.setInstall();
        iconView.setImageResource(R.drawable.shape_main_line);
        container.setVisibility(INVISIBLE);
    }

    @Override
    public void setNewest() {
        super.setNewest();
        iconView.setImageResource(R.drawable.shape_main_line);
        container.setVisibility(INVISIBLE);
    }

    @Override
    public void setDownloading() {
        super.setDownloading();
        // The doubled percent sign writes a literal %, so a percentage of 42 becomes "42%".
        String speed = String.format("%d%%", downloadController.game.mDataStatus.getDownloadPercent());
        container.setVisibility(INVISIBLE);
        button.setText(speed);
    }

    @Override
    public void setBuy() {
        super.setBuy();
        if (downloadController.game.payExtendInfo != null) {
            GamePayExtendInfo ei = downloadController.game.payExtendInfo;
            // -1 means there is no original price, which hides the count text.
            if (ei.originalPrice != -1) {
                countText.setVisibility(VISIBLE);
                // Paint.setFlags replaces every flag, so anti-aliasing is listed together with
                // strike-through to keep it on.
                countText.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
                countText.setText(PriceFormatter.format(ei.originalPrice, false));
            } else {
                countText.setVisibility(GONE);
            }

            // The currency icon shows only for a non-zero price; a price of 0 also gets a fixed
            // label in place of a formatted price.
            if (ei.price != 0) {
                Drawable d = VectorDrawableUtils.getTintedVector(R.drawable.icon_36_yozuan, R.color.ColorIconInvert);
                currencyIconView.setVisibility(VISIBLE);
                currencyIconView.setImageDrawable(d);
            } else {
                downloadText.setCompoundDrawables(null, null, null, null);
                currencyIconView.setVisibility(GONE);
            }

            String pp = ei.price == 0 ? "免费" : PriceFormatter.format(ei.price, false);

            downloadText.setText(pp);
        }

        // The container shows even when payExtendInfo is null, keeping the text from the last buy
        // update.
        container.setVisibility(VISIBLE);
        button.setVisibility(View.INVISIBLE);
    }

    @Override
    public void setReserved() {
        super.setReserved();
        iconView.setImageResource(R.drawable.shape_main_line);
        container.setVisibility(INVISIBLE);
    }

    @Override
    public void setTesting() {
        super.setTesting();
        container.setVisibility(View.INVISIBLE);
    }
}
