/*
 * A clickable label-and-icon LinearLayout that reflects a game's download state. It builds a
 * GameDownloadController with itself as the StatusCallback. The controller reports integer status
 * codes through onStatusUpdate, which picks one show method, and clicks anywhere on the view go
 * back to controller.onActionClick. Each show method sets the icon's visibility and the text
 * colour and text, and some also set the icon; showProgress and showPrice read the game held by
 * the controller.
 */
package com.netease.bluebox.view;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.StrikethroughSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.netease.bluebox.AppContext;
import com.netease.bluebox.R;
import com.netease.bluebox.data.GamePayExtendInfo;

import unnamed.GameDownloadController;
import unnamed.PriceFormatter;
import unnamed.VectorDrawableUtils;

public class RecommendDownloadStateView extends LinearLayout implements GameDownloadController.StatusCallback {

    TextView statusText;
    ImageView iconView;
    /**
     * Created in initViews and public. showProgress and showPrice read its game field, so that
     * field must be set before those status codes arrive.
     */
    public GameDownloadController controller;


    public RecommendDownloadStateView(Context context) {
        super(context);
        initViews(context);
    }

    public RecommendDownloadStateView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public RecommendDownloadStateView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    private void initViews(Context context) {
        inflate(context, R.layout.recommend_download_state, this);
        statusText = (TextView) findViewById(R.id.text);
        statusText.setTypeface(AppContext.getInstance().defaultTypeface);
        iconView = (ImageView) findViewById(R.id.img);
        controller = new GameDownloadController(this, context);
        // The whole layout is the click target, and the controller decides what a click does in
        // the current state.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                controller.onActionClick();
            }
        });
    }

    @Override
    public void onStatusUpdate(int status) {
        // Several codes share a display: 2, 9, 10 and 12 show update; 3, 11 and 13 show install; 4
        // and 7 show progress; 14 to 16 show unavailable; and 6 and 18 both show waiting. A code
        // not listed, such as 22 or a negative one, leaves the view as it was.
        switch (status) {
            case 0:
                showDownload();
                break;
            case 1:
                showOpen();
                break;
            case 2:
            case 9:
            case 10:
            case 12:
                showUpdate();
                break;
            case 3:
            case 11:
            case 13:
                showInstall();
                break;
            case 4:
            case 7:
                showProgress();
                break;
            case 5:
                showContinue();
                break;
            case 6:
                showWaiting();
                break;
            case 8:
                showRetry();
                break;
            case 14:
            case 15:
            case 16:
                showUnavailable();
                break;
            case 17:
                showPrice();
                break;
            case 18:
                showWaiting();
                break;
            case 19:
                showReserve();
                break;
            case 20:
                showReserved();
                break;
            case 21:
                showTrial();
                break;
        }
    }

    /**
     * Shows the icon with the download vector. showContinue, showUpdate and showTrial reuse the
     * same icon and differ only in their text.
     */
    protected void showDownload() {
        iconView.setVisibility(View.VISIBLE);
        statusText.setTextColor(getResources().getColor(R.color.ColorTextStrong));
        statusText.setText("下载");
        iconView.setImageDrawable(VectorDrawableUtils.getTintedVector(R.drawable.icon_72_xq_download, R.color.ColorIconPrimary));
    }

    /**
     * The icon is hidden and the text is just the percent from the game's data status, such as
     * "45%". It changes only when the controller calls back again.
     */
    protected void showProgress() {
        iconView.setVisibility(View.GONE);
        statusText.setTextColor(getResources().getColor(R.color.ColorTextStrong));
        String text = controller.game.mDataStatus.getDownloadPercent() + "%";
        statusText.setText(text);
    }

    protected void showContinue() {
        iconView.setVisibility(View.VISIBLE);
        statusText.setTextColor(getResources().getColor(R.color.ColorTextStrong));
        statusText.setText("继续");
        iconView.setImageDrawable(VectorDrawableUtils.getTintedVector(R.drawable.icon_72_xq_download, R.color.ColorIconPrimary));
    }

    protected void showWaiting() {
        iconView.setVisibility(View.GONE);
        statusText.setTextColor(getResources().getColor(R.color.ColorTextStrong));
        statusText.setText("等待");
    }

    protected void showInstall() {
        iconView.setVisibility(View.GONE);
        statusText.setTextColor(getResources().getColor(R.color.ColorTextStrong));
        statusText.setText("安装");
    }

    protected void showUpdate() {
        iconView.setVisibility(View.VISIBLE);
        statusText.setTextColor(getResources().getColor(R.color.ColorTextStrong));
        statusText.setText("更新");
        iconView.setImageDrawable(VectorDrawableUtils.getTintedVector(R.drawable.icon_72_xq_download, R.color.ColorIconPrimary));
    }

    /**
     * Retry uses the update vector instead of the download one.
     */
    protected void showRetry() {
        iconView.setVisibility(View.VISIBLE);
        statusText.setTextColor(getResources().getColor(R.color.ColorTextStrong));
        statusText.setText("重试");
        iconView.setImageDrawable(VectorDrawableUtils.getTintedVector(R.drawable.icon_72_xq_update, R.color.ColorIconPrimary));
    }

    protected void showOpen() {
        iconView.setVisibility(View.VISIBLE);
        statusText.setTextColor(getResources().getColor(R.color.ColorTextStrong));
        statusText.setText("打开");
        iconView.setImageDrawable(VectorDrawableUtils.getTintedVector(R.drawable.icon_72_xq_down, R.color.ColorIconPrimary));
    }

    /**
     * The only state that uses the disabled text colour.
     */
    protected void showUnavailable() {
        iconView.setVisibility(View.GONE);
        statusText.setTextColor(getResources().getColor(R.color.ColorButtonTextDisable));
        statusText.setText("暂无下载");
    }

    /**
     * When payExtendInfo is null, only the icon and colour change, and the text keeps whatever the
     * previous state wrote.
     */
    protected void showPrice() {
        iconView.setVisibility(View.VISIBLE);
        statusText.setTextColor(getResources().getColor(R.color.ColorTextStrong));
        iconView.setImageDrawable(VectorDrawableUtils.getTintedVector(R.drawable.icon_36_yozuan, R.color.ColorIconPrimary));
        if (controller.game.payExtendInfo != null) {
            GamePayExtendInfo payExtendInfo = controller.game.payExtendInfo;
            // A price of 0 shows the fixed free text; any other price goes through PriceFormatter.
            String first = payExtendInfo.price == 0 ? "免费" : PriceFormatter.format(payExtendInfo.price, false);
            // An originalPrice of -1 skips the second part. Otherwise the formatted original price
            // follows the price after one space.
            if (payExtendInfo.originalPrice != -1) {
                String second = PriceFormatter.format(payExtendInfo.originalPrice, false);
                SpannableString spannableString = new SpannableString(first + " " + second);
                // Both spans start after the space, so only the original price is struck through
                // and resized. If first is 2 characters long, they run from index 3 to the end.
                spannableString.setSpan(new StrikethroughSpan(), first.length() + 1, spannableString.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                AbsoluteSizeSpan sizeSpan = new AbsoluteSizeSpan(getResources().getDimensionPixelSize(R.dimen.new_font_D), false);
                spannableString.setSpan(sizeSpan, first.length() + 1, spannableString.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                statusText.setText(spannableString);
            } else {
                statusText.setText(first);
            }
        }
    }

    protected void showReserve() {
        iconView.setVisibility(View.GONE);
        statusText.setTextColor(getResources().getColor(R.color.ColorTextStrong));
        statusText.setText("预约");
    }

    /**
     * The icon is hidden as in showReserve, but the text uses the sub text colour.
     */
    protected void showReserved() {
        iconView.setVisibility(View.GONE);
        statusText.setTextColor(getResources().getColor(R.color.ColorTextSub));
        statusText.setText("已预约");
    }

    protected void showTrial() {
        iconView.setVisibility(View.VISIBLE);
        statusText.setTextColor(getResources().getColor(R.color.ColorTextStrong));
        statusText.setText("参与测试");
        iconView.setImageDrawable(VectorDrawableUtils.getTintedVector(R.drawable.icon_72_xq_download, R.color.ColorIconPrimary));
    }
}
