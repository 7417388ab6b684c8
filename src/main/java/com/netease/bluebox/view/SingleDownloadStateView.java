/*
 * Adapts the inherited download-state view for a single-game layout. Every constructor enlarges
 * the button, label and size texts and pads the size text. The download and testing states show
 * the label container with the package size instead of the button. The shared views and
 * downloadController come from NewDownloadStateView.
 */
package com.netease.bluebox.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;

import com.netease.bluebox.R;

import unnamed.CommonUtils;

public class SingleDownloadStateView extends NewDownloadStateView {


    public SingleDownloadStateView(Context context) {
        super(context);
        setUnavailable();
    }

    public SingleDownloadStateView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setUnavailable();
    }

    public SingleDownloadStateView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setUnavailable();
    }

    /**
     * Runs after super(...) in each constructor, so it relies on the superclass having already
     * created button, downloadText and countText. getDimensionPixelSize already returns whole
     * pixels, so COMPLEX_UNIT_PX keeps the size from being scaled a second time. countText gets
     * 8dp of padding on each side.
     */
    private void setUnavailable() {
        button.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.new_font_E));
        downloadText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.new_font_E));
        countText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.new_font_D));
        countText.setPadding(CommonUtils.dpToPxDefault(8), 0, CommonUtils.dpToPxDefault(8), 0);
    }

    @Override
    public void setdownload() {
        container.setVisibility(VISIBLE);
        // INVISIBLE rather than GONE keeps the button's layout space, so the row does not shift
        // when the state changes.
        button.setVisibility(INVISIBLE);
        downloadText.setText("下载");

        // Stays null when no game is bound or the size is zero or negative, which clears
        // countText rather than showing "0 B".
        String sizeStr = null;
        if (downloadController.game != null) {
            long size = downloadController.game.getDefaultPackageSize();
            if (size > 0) {
                sizeStr = CommonUtils.formatFileSize(size);
            }
        }
        countText.setText(sizeStr);
    }

    @Override
    public void setTesting() {
        container.setVisibility(VISIBLE);
        button.setVisibility(INVISIBLE);
        downloadText.setText("参与测试");

        // Same size rule as setdownload: no game or a non-positive size leaves countText empty.
        String sizeStr = null;
        if (downloadController.game != null) {
            long size = downloadController.game.getDefaultPackageSize();
            if (size > 0) {
                sizeStr = CommonUtils.formatFileSize(size);
            }
        }
        countText.setText(sizeStr);
    }

}
