/*
 * Restyles a DownloadStateView for game list rows, working on the inherited button and iconView.
 * The constructor right-aligns both views, removes the button's background and compound drawables,
 * and sets its text size from a dimension resource. Each state method then either clears the text
 * and shows a tinted vector icon, or shows text with the icon INVISIBLE. The text is either the
 * download percentage or one of the reservation labels, and setTesting and setBuy reuse
 * setdownload.
 */
package com.netease.bluebox.view;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;

import com.netease.bluebox.R;

import unnamed.VectorDrawableUtils;

public class GamelistDownloadStateView extends DownloadStateView {

    public GamelistDownloadStateView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GamelistDownloadStateView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        FrameLayout.LayoutParams btnParams =
                new FrameLayout.LayoutParams(
                        LayoutParams.MATCH_PARENT,
                        LayoutParams.MATCH_PARENT,
                        Gravity.RIGHT);
        // The button fills the whole view with RIGHT gravity in its FrameLayout params, while the
        // icon keeps its own size and is pinned to the right.
        button.setLayoutParams(btnParams);

        FrameLayout.LayoutParams iconParams =
                new FrameLayout.LayoutParams(
                        LayoutParams.WRAP_CONTENT,
                        LayoutParams.WRAP_CONTENT,
                        Gravity.RIGHT);
        iconView.setLayoutParams(iconParams);

        button.setBackgroundDrawable(null);
        // todo compound drawable
        button.setCompoundDrawables(null, null, null, null);
        // COMPLEX_UNIT_PX is used because getDimensionPixelSize already returns pixels; passing
        // the value as sp would scale it a second time.
        button.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.getResources().getDimensionPixelSize(R.dimen.new_font_D));
    }

    public void setCenterGravity() {
        // Aligns the button text to the top right corner.
        this.button.setGravity(Gravity.RIGHT | Gravity.TOP);
    }

    @Override
    public void setDownloading(int process) {
        // Example: process 42 gives "42%". The span over [0, 2) sets the digits to font_size_A and
        // the span over [2, 3) sets the percent sign to font_size_H, both in pixels because dip is
        // false. The value is not clamped, so any int is printed as given.
        String percent = String.format("%d", process);
        SpannableString spannablePercent = new SpannableString(percent + "%");
        spannablePercent.setSpan(new AbsoluteSizeSpan(getResources().getDimensionPixelSize(R.dimen.font_size_A), false),
                0,
                percent.length(),
                Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        spannablePercent.setSpan(new AbsoluteSizeSpan(getResources().getDimensionPixelSize(R.dimen.font_size_H), false),
                percent.length(),
                percent.length() + 1,
                Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        button.setText(spannablePercent);
        button.setTextColor(getResources().getColor(R.color.ColorTextStrong));

        button.setBackgroundDrawable(null);
        button.setVisibility(VISIBLE);
        // INVISIBLE hides the icon while it still takes part in layout.
        iconView.setVisibility(INVISIBLE);
    }

    @Override
    public void setFailed() {
        // Each icon state clears the text and compound drawables first, so no leftover percentage
        // or label shows beside the icon.
        this.button.setText("");
        // todo compound drawable
        this.button.setCompoundDrawables(null, null, null, null);
        this.button.setVisibility(VISIBLE);
        this.iconView.setVisibility(VISIBLE);
        iconView.setImageDrawable(VectorDrawableUtils.getTintedVector(R.drawable.icon_72_download, R.color.ColorIconPrimary));
    }


    @Override
    public void setDownloading() {
        // Keeps the superclass behaviour for the state without a progress value.
        super.setDownloading();
    }

    @Override
    public void setNewest() {
        this.button.setText("");
        // todo compound drawable
        this.button.setCompoundDrawables(null, null, null, null);
        this.button.setVisibility(VISIBLE);
        this.iconView.setVisibility(VISIBLE);
        // setNewest, setInstall and setReplaceInstall share this icon. setFailed, setPaused and
        // setdownload share the download icon, and setUpdate, setPending and setReplaceUpdate
        // share the update icon.
        iconView.setImageDrawable(VectorDrawableUtils.getTintedVector(R.drawable.icon_72_down, R.color.ColorIconPrimary));
    }

    @Override
    public void setPaused() {
        this.button.setText("");
        // todo compound drawable
        this.button.setCompoundDrawables(null, null, null, null);
        this.button.setVisibility(VISIBLE);
        this.iconView.setVisibility(VISIBLE);
        iconView.setImageDrawable(VectorDrawableUtils.getTintedVector(R.drawable.icon_72_download, R.color.ColorIconPrimary));
    }

    @Override
    public void setUpdate() {
        this.button.setText("");
        // todo compound drawable
        this.button.setCompoundDrawables(null, null, null, null);
        this.button.setVisibility(VISIBLE);
        this.iconView.setVisibility(VISIBLE);
        iconView.setImageDrawable(VectorDrawableUtils.getTintedVector(R.drawable.icon_72_update, R.color.ColorIconPrimary));
    }

    @Override
    public void setdownload() {
        this.button.setText("");
        // todo compound drawable
        this.button.setCompoundDrawables(null, null, null, null);
        this.button.setVisibility(VISIBLE);
        this.iconView.setVisibility(VISIBLE);
        iconView.setImageDrawable(VectorDrawableUtils.getTintedVector(R.drawable.icon_72_download, R.color.ColorIconPrimary));
    }

    @Override
    public void setTesting() {
        // Testing shows exactly the same icon state as setdownload.
        setdownload();
    }

    @Override
    public void setInstall() {
        this.button.setText("");
        // todo compound drawable
        this.button.setCompoundDrawables(null, null, null, null);
        this.button.setVisibility(VISIBLE);
        this.iconView.setVisibility(VISIBLE);
        iconView.setImageDrawable(VectorDrawableUtils.getTintedVector(R.drawable.icon_72_down, R.color.ColorIconPrimary));
    }

    @Override
    public void setPending() {
        this.button.setText("");
        // todo compound drawable
        this.button.setCompoundDrawables(null, null, null, null);
        this.button.setVisibility(VISIBLE);
        this.iconView.setVisibility(VISIBLE);
        iconView.setImageDrawable(VectorDrawableUtils.getTintedVector(R.drawable.icon_72_update, R.color.ColorIconPrimary));
    }

    @Override
    public void setReplaceUpdate(){
        this.button.setText("");
        // todo compound drawable
        this.button.setCompoundDrawables(null, null, null, null);
        this.button.setVisibility(VISIBLE);
        this.iconView.setVisibility(VISIBLE);
        iconView.setImageDrawable(VectorDrawableUtils.getTintedVector(R.drawable.icon_72_update, R.color.ColorIconPrimary));
    }

    @Override
    public void setReplaceInstall(){
        this.button.setText("");
        // todo compound drawable
        this.button.setCompoundDrawables(null, null, null, null);
        this.button.setVisibility(VISIBLE);
        this.iconView.setVisibility(VISIBLE);
        iconView.setImageDrawable(VectorDrawableUtils.getTintedVector(R.drawable.icon_72_down, R.color.ColorIconPrimary));
    }

    @Override
    public void setBuy() {
        // Buying also shows the setdownload icon state.
        setdownload();
    }

    @Override
    public void setReservation() {
        // The reservation states show a text label instead of an icon; the reserved state differs
        // only in its label and its ColorTextSub color.
        this.button.setText("预约");
        button.setTextColor(getResources().getColor(R.color.ColorTextStrong));

        button.setBackgroundDrawable(null);
        button.setVisibility(VISIBLE);
        iconView.setVisibility(INVISIBLE);
    }

    @Override
    public void setReserved() {
        this.button.setText("已预约");
        button.setTextColor(getResources().getColor(R.color.ColorTextSub));

        button.setBackgroundDrawable(null);
        button.setVisibility(VISIBLE);
        iconView.setVisibility(INVISIBLE);
    }
}
