/*
 * A rectangular variant of DownloadStateView that supplies rectangle drawables for the base
 * class's background hooks. It adds one extra layout over the base content, with a label and a
 * size text. Only setdownload shows that layout, and it hides the base `button` while doing so.
 * Each other overridden state setter calls the base version and then hides the layout again.
 * setPackageSize stores the size that setdownload shows and asks the download controller to update
 * its status.
 */
package com.netease.bluebox.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.netease.bluebox.AppContext;
import com.netease.bluebox.R;

import unnamed.CommonUtils;

public class DetailDownloadStateView extends DownloadStateView {
    private LinearLayout detailView;

    private TextView sizeText;

    /**
     * Stays 0 until setPackageSize is called. setdownload hides the size text while it is 0.
     */
    private long packageSize = 0;

    @Override
    protected int getRedBackgroundRes() {
        return R.drawable.btn_rect_red;
    }

    @Override
    protected int getMainBackgroundRes() {
        return R.drawable.btn_rect_green;
    }

    @Override
    protected int getSubBackgroundRes() {
        return R.drawable.btn_rect_gray;
    }

    @Override
    protected int getDownloadingMaskRes() {
        return R.drawable.btn_rect_downloading;
    }

    @Override
    protected int getPostBackgroundRes() {
        return R.drawable.btn_post_rect;
    }

    public DetailDownloadStateView(Context context,
            AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DetailDownloadStateView(Context context,
            AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Inflated with no parent, so the layout parameters are given explicitly in addView. The
        // view fills this frame and is centered.
        detailView = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.download_view_game_detail, null);
        addView(detailView,new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        // Hidden until setdownload runs. Taps on it go to a ClickHandler, as on the base view.
        detailView.setVisibility(INVISIBLE);
        detailView.setOnClickListener(new ClickHandler());
        ((TextView)detailView.findViewById(R.id.download_txt)).setTypeface(AppContext.getInstance().defaultTypeface);
        sizeText = (TextView) detailView.findViewById(R.id.download_size);
        sizeText.setTypeface(AppContext.getInstance().defaultTypeface);
    }


    /**
     * The value is stored before the controller updates, so a download state drawn after this
     * already has the new size.
     */
    public void setPackageSize(long size) {
        packageSize = size;
        downloadController.updateStatus();
    }


    @Override
    public void setDeleting(boolean isClickable) {
        super.setDeleting(isClickable);
        detailView.setVisibility(INVISIBLE);
    }

    @Override
    public void setDownloading() {
        super.setDownloading();
        detailView.setVisibility(INVISIBLE);
    }

    @Override
    public void setNewest() {
        super.setNewest();
        detailView.setVisibility(INVISIBLE);
    }

    @Override
    public void setFailed() {
        super.setFailed();
        detailView.setVisibility(INVISIBLE);
    }

    @Override
    public void setPaused() {
        super.setPaused();
        detailView.setVisibility(INVISIBLE);
    }

    @Override
    public void setUpdate() {
        super.setUpdate();
        detailView.setVisibility(INVISIBLE);
    }

    @Override
    public void setdownload() {
        super.setdownload();
        // Only a positive size is shown. For example, 0 hides the text and leaves just the label.
        if(packageSize>0){
            sizeText.setText(CommonUtils.formatFileSize(packageSize));
            sizeText.setVisibility(VISIBLE);
        }else {
            sizeText.setVisibility(GONE);
        }
        // Hides the base button so only the detail layout shows in this state.
        button.setVisibility(INVISIBLE);
        detailView.setVisibility(VISIBLE);
    }

    @Override
    public void setInstall() {
        super.setInstall();
        detailView.setVisibility(INVISIBLE);
    }

    @Override
    public void setPending() {
        super.setPending();
        detailView.setVisibility(INVISIBLE);
    }

    @Override
    public void setReplaceUpdate() {
        super.setReplaceUpdate();
        detailView.setVisibility(INVISIBLE);
    }

    @Override
    public void setReplaceInstall() {
        super.setReplaceInstall();
        detailView.setVisibility(INVISIBLE);
    }
}
