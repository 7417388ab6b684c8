/*
 * Download-state view for updates. Pending and downloading look the same: they show only the
 * button, with one shared label, and a line icon, and hide the label container and the progress
 * layout. The paused state hides progress after the inherited handling. All other states are
 * inherited from NewDownloadStateView.
 */
package com.netease.bluebox.view;

import android.content.Context;
import android.util.AttributeSet;

import com.netease.bluebox.R;

public class UpdateDownloadStateView extends NewDownloadStateView {

    public UpdateDownloadStateView(Context context) {
        super(context);
    }

    public UpdateDownloadStateView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public UpdateDownloadStateView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setPending() {
        button.setText("暂停");
        // Clears any compound drawables that an earlier state may have placed on the button.
        button.setCompoundDrawables(null, null, null, null);
        button.setVisibility(VISIBLE);
        button.setTextColor(getResources().getColorStateList(R.color.text_green_white));
        button.setBackgroundResource(getPostBackgroundRes());
        iconView.setVisibility(VISIBLE);
        iconView.setImageResource(R.drawable.shape_main_line);
        // INVISIBLE rather than GONE keeps the layout space, so the button and icon do not shift
        // between states.
        container.setVisibility(INVISIBLE);
        progressLayout.setVisibility(INVISIBLE);
    }

    @Override
    public void setDownloading() {
        button.setText("暂停");
        button.setCompoundDrawables(null, null, null, null);
        button.setVisibility(VISIBLE);
        button.setTextColor(getResources().getColorStateList(R.color.text_green_white));
        button.setBackgroundResource(getPostBackgroundRes());
        iconView.setVisibility(VISIBLE);
        iconView.setImageResource(R.drawable.shape_main_line);
        container.setVisibility(INVISIBLE);
        progressLayout.setVisibility(INVISIBLE);
    }

    @Override
    public void setPaused() {
        super.setPaused();
        // Runs after super.setPaused, so it overrides whatever visibility the superclass gave the
        // progress layout.
        progressLayout.setVisibility(INVISIBLE);
    }

}
