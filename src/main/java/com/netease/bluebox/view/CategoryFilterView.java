/*
 * Holds the on/off state of six independent filter toggles and one selected sort order, and
 * mirrors them onto tintable image views through setSelected. The two @OnClick lists cover the
 * check, text and wrap views of each row, so a tap on any part of a row reaches the same case.
 * Each filter tap flips one boolean. The order is single-choice: it is taken from
 * orderModel.mOrderDisplayList by index, after which refreshOrderChecks re-derives all three order
 * checks from selectedOrder.
 */
package com.netease.bluebox.view;

import android.view.View;
import android.widget.LinearLayout;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.netease.bluebox.R;
import com.netease.bluebox.model.ModelCategoryOrder;

public class CategoryFilterView extends LinearLayout {

    @Bind(R.id.chinese_check)
    KzTintableImageView mImageViewChinese;

    @Bind(R.id.network_check)
    KzTintableImageView mImageViewNetwork;

    @Bind(R.id.vpn_check)
    KzTintableImageView mImageViewVpn;

    @Bind(R.id.gf_check)
    KzTintableImageView mImageViewGf;

    @Bind(R.id.controller_check)
    KzTintableImageView mImageViewController;

    @Bind(R.id.ga_check)
    KzTintableImageView mImageViewGa;

    @Bind(R.id.publish_check)
    KzTintableImageView mImageViewPublish;

    @Bind(R.id.rank_check)
    KzTintableImageView mImageViewRank;

    @Bind(R.id.download_check)
    KzTintableImageView mImageViewDownload;

    /**
     * The filter flags start false, so every filter is off until its first tap; nothing here
     * resets them.
     */
    boolean chineseChecked;

    boolean networkChecked;

    boolean vpnChecked;

    boolean gfChecked;

    boolean controllerChecked;

    boolean gaChecked;

    /**
     * Holds the display entry itself rather than an index, so the checks are derived from it by
     * string equality.
     */
    String selectedOrder;

    /**
     * Must be set, with at least three entries in mOrderDisplayList, before any order click;
     * indices 0 to 2 are read unchecked.
     */
    ModelCategoryOrder orderModel;

    @Override
    protected void onDetachedFromWindow() {
        // Unbinding before super nulls the nine image fields while the view is being detached.
        ButterKnife.unbind(this);
        super.onDetachedFromWindow();
    }

    @OnClick({R.id.network_text, R.id.network_wrap, R.id.network_check, R.id.vpn_text,
            R.id.vpn_wrap, R.id.vpn_check, R.id.gf_text, R.id.gf_wrap, R.id.gf_check,
            R.id.ga_text, R.id.ga_wrap, R.id.ga_check, R.id.chinese_text, R.id.chinese_wrap, R.id.chinese_check,
            R.id.controller_text, R.id.controller_wrap, R.id.controller_check})
    public void onFilterClick(View v) {
        // Each case flips the row's flag and then pushes it to that row's image. Example: two taps
        // on chinese_text go false to true (image selected) and back to false.
        switch (v.getId()) {
            case R.id.chinese_check:
            case R.id.chinese_text:
            case R.id.chinese_wrap:
                chineseChecked = !chineseChecked;
                mImageViewChinese.setSelected(chineseChecked);
                break;
            case R.id.network_check:
            case R.id.network_text:
            case R.id.network_wrap:
                networkChecked = !networkChecked;
                mImageViewNetwork.setSelected(networkChecked);
                break;
            case R.id.vpn_check:
            case R.id.vpn_text:
            case R.id.vpn_wrap:
                vpnChecked = !vpnChecked;
                mImageViewVpn.setSelected(vpnChecked);
                break;
            case R.id.gf_check:
            case R.id.gf_text:
            case R.id.gf_wrap:
                gfChecked = !gfChecked;
                mImageViewGf.setSelected(gfChecked);
                break;
            case R.id.controller_check:
            case R.id.controller_text:
            case R.id.controller_wrap:
                controllerChecked = !controllerChecked;
                mImageViewController.setSelected(controllerChecked);
                break;
            case R.id.ga_check:
            case R.id.ga_text:
            case R.id.ga_wrap:
                gaChecked = !gaChecked;
                mImageViewGa.setSelected(gaChecked);
                break;
            default:
                break;
        }
    }

    @OnClick({R.id.publish_text, R.id.publish_wrap, R.id.publish_check, R.id.rank_text, R.id.rank_wrap, R.id.rank_check, R.id.download_text, R.id.download_wrap, R.id.download_check})
    public void onOrderClick(View v) {
        // Fixed index mapping: publish 0, rank 1, download 2. It must match the comparisons in
        // refreshOrderChecks.
        switch (v.getId()) {
            case R.id.download_check:
            case R.id.download_text:
            case R.id.download_wrap:
                selectedOrder = orderModel.mOrderDisplayList.get(2);
                break;
            case R.id.publish_check:
            case R.id.publish_text:
            case R.id.publish_wrap:
                selectedOrder = orderModel.mOrderDisplayList.get(0);
                break;
            case R.id.rank_check:
            case R.id.rank_text:
            case R.id.rank_wrap:
                selectedOrder = orderModel.mOrderDisplayList.get(1);
                break;
            default:
                break;
        }
        // Runs even after the default branch, so the checks are always recomputed. selectedOrder
        // must be non-null by then.
        refreshOrderChecks();
    }

    private void refreshOrderChecks() {
        // Selection follows string equality with each entry. If two display entries are equal
        // strings, both of their checks end up selected together.
        mImageViewPublish.setSelected(selectedOrder.equals(orderModel.mOrderDisplayList.get(0)));
        mImageViewRank.setSelected(selectedOrder.equals(orderModel.mOrderDisplayList.get(1)));
        mImageViewDownload.setSelected(selectedOrder.equals(orderModel.mOrderDisplayList.get(2)));
    }

    protected CategoryFilterView() {
        super(null);
    }
}
