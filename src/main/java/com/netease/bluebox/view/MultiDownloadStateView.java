/*
 * Extends the download button with an overlay container holding a label, a secondary text and a
 * currency icon, which together replace the button in the download and buy states. Each state
 * setter first lets DownloadStateView apply its own look. It then either hides the container or,
 * in setdownload and setBuy, fills the container and hides the inherited button in its place. The
 * size passed to setPackageSize feeds the size text in the download state. The button, iconView
 * and downloadController fields belong to the base class.
 */
package com.netease.bluebox.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.StrikethroughSpan;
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

import unnamed.CommonUtils;
import unnamed.PriceFormatter;
import unnamed.VectorDrawableUtils;

public class MultiDownloadStateView extends DownloadStateView {
    private LinearLayout container;
    private TextView downloadText;
    private TextView countText;
    private ImageView currencyIconView;

    /**
     * setdownload hides the size text when this is zero or less.
     */
    private long packageSize = 0;

    public MultiDownloadStateView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MultiDownloadStateView(final Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // The container is inflated without a parent, so the layout root's own layout params are
        // dropped and explicit ones are supplied when it is added.
        container = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.download_view_muti, null);
        addView(container, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        container.setVisibility(View.INVISIBLE);
        container.setOnClickListener(new ClickHandler());
        downloadText = (TextView) container.findViewById(R.id.download_txt);
        downloadText.setTypeface(AppContext.getInstance().defaultTypeface);
        countText = (TextView) container.findViewById(R.id.download_count);
        countText.setTypeface(AppContext.getInstance().defaultTypeface);

        currencyIconView = (ImageView) container.findViewById(R.id.icon);

        // A single params object fills the whole view from the top, and the button and icon view
        // share it.
        FrameLayout.LayoutParams fp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.TOP);
        button.setLayoutParams(fp);
        iconView.setLayoutParams(fp);
        container.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    public void setPackageSize(long size) {
        this.packageSize = size;
        downloadController.updateStatus();
    }

    /**
     * Each state other than download and buy hides the container, so an earlier download or buy
     * overlay does not linger.
     */
    @Override
    public void setFailed() {
        super.setFailed();
        container.setVisibility(View.INVISIBLE);
    }

    @Override
    public void setDownloading() {
        super.setDownloading();
        container.setVisibility(View.INVISIBLE);
    }

    @Override
    public void setNewest() {
        super.setNewest();
        button.setVisibility(View.VISIBLE);
        button.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.font_size_A));
        container.setVisibility(View.INVISIBLE);
    }

    @Override
    public void setPaused() {
        super.setPaused();
        button.setVisibility(View.VISIBLE);
        container.setVisibility(View.INVISIBLE);
    }

    @Override
    public void setWaitingWifi() {
        super.setWaitingWifi();
        container.setVisibility(View.INVISIBLE);
    }

    @Override
    public void setUpdate() {
        super.setUpdate();
        button.setVisibility(View.VISIBLE);
        container.setVisibility(View.INVISIBLE);
    }

    @Override
    public void setdownload() {
        super.setdownload();

        // The size text appears only for a positive packageSize. Clearing the compound drawables
        // and hiding the currency icon removes what setBuy may have left behind.
        if (packageSize > 0) {
            countText.setText(CommonUtils.formatFileSize(packageSize));
            countText.setVisibility(VISIBLE);
        } else {
            countText.setVisibility(GONE);
        }
        currencyIconView.setVisibility(View.GONE);
        downloadText.setCompoundDrawables(null, null, null, null);
        downloadText.setText("下载");
        button.setVisibility(View.INVISIBLE);
        container.setVisibility(View.VISIBLE);
    }

    @Override
    public void setInstall() {
        super.setInstall();
        button.setVisibility(View.VISIBLE);
        container.setVisibility(View.INVISIBLE);
    }

    @Override
    public void setPending() {
        super.setPending();
        button.setVisibility(View.VISIBLE);
        container.setVisibility(View.INVISIBLE);
    }

    @Override
    public void setReplaceUpdate() {
        super.setReplaceUpdate();

        button.setVisibility(View.VISIBLE);
        container.setVisibility(View.INVISIBLE);
    }

    @Override
    public void setReplaceInstall() {
        super.setReplaceInstall();
        button.setVisibility(View.VISIBLE);
        container.setVisibility(View.INVISIBLE);
    }

    @Override
    public void setBuy() {
        super.setBuy();

        // Without payExtendInfo the container still shows, with whatever text it last held.
        if (downloadController.game.payExtendInfo != null) {
            GamePayExtendInfo ei = downloadController.game.payExtendInfo;

            // A price of 0 shows a fixed label instead of a formatted price, and below it also
            // hides the currency icon.
            String pp = ei.price == 0 ? "免费" : PriceFormatter.format(ei.price, false);
            // -1 marks the absence of an original price. Any other value is shown struck through,
            // at the new_font_D pixel size.
            if (ei.originalPrice != -1) {
                String op = PriceFormatter.format(ei.originalPrice, false);
                SpannableString ss = new SpannableString(op);
                ss.setSpan(new StrikethroughSpan(), 0, ss.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                ss.setSpan(new AbsoluteSizeSpan(getResources().getDimensionPixelSize(R.dimen.new_font_D), false),
                        0, ss.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                countText.setVisibility(View.VISIBLE);
                countText.setText(ss);
            } else {
                countText.setVisibility(View.GONE);
            }

            downloadText.setText(pp);

            if (ei.price != 0) {
                Drawable d = VectorDrawableUtils.getTintedVector(R.drawable.icon_36_yozuan, R.color.ColorIconInvert);
                currencyIconView.setVisibility(View.VISIBLE);
                currencyIconView.setImageDrawable(d);
            } else {
                downloadText.setCompoundDrawables(null, null, null, null);
                currencyIconView.setVisibility(GONE);
            }
        }


        // The container takes the button's place in every buy state, with or without pay info.
        button.setVisibility(View.INVISIBLE);
        container.setVisibility(View.VISIBLE);
    }
}
