/*
 * Connects a DialogPayRecharge to the views of its inflated layout: bind looks up each view by id
 * in source, stores the text views, image views and the two selection markers in the dialog's
 * fields, and attaches click listeners that call the dialog's four click methods. unbind later
 * clears the stored fields. The dialog calls bind through ButterKnife.bind after inflating its
 * layout, so every id used below has to exist in that layout.
 */
package com.netease.bluebox.view;

import android.view.View;

import butterknife.ButterKnife;

import com.netease.bluebox.R;

// Generated code from Butter Knife. Do not modify!
public class DialogPayRecharge$$ViewBinder<T extends com.netease.bluebox.view.DialogPayRecharge> implements ButterKnife.ViewBinder<T> {
  /**
   * Each lookup goes through findRequiredView, which fails with an error naming the field or
   * method when the id is absent from source, rather than leaving a null field to fail later.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.game_name, "field 'mTextViewGameName'");
    target.mTextViewGameName = finder.castView(view, R.id.game_name, "field 'mTextViewGameName'");
    view = finder.findRequiredView(source, R.id.game_price, "field 'mTextViewGamePrice'");
    target.mTextViewGamePrice = finder.castView(view, R.id.game_price, "field 'mTextViewGamePrice'");
    view = finder.findRequiredView(source, R.id.total, "field 'mTextViewTotal'");
    target.mTextViewTotal = finder.castView(view, R.id.total, "field 'mTextViewTotal'");
    view = finder.findRequiredView(source, R.id.amount, "field 'mTextViewAmount'");
    target.mTextViewAmount = finder.castView(view, R.id.amount, "field 'mTextViewAmount'");
    // The selection markers are stored as plain View without castView, since the dialog only
    // toggles their visibility.
    view = finder.findRequiredView(source, R.id.select_wechat, "field 'mSelectWechat'");
    target.mSelectWechat = view;
    view = finder.findRequiredView(source, R.id.select_alipay, "field 'mSelectAlipay'");
    target.mSelectAlipay = view;
    view = finder.findRequiredView(source, R.id.icon_wechat, "field 'mImageViewWechat'");
    target.mImageViewWechat = finder.castView(view, R.id.icon_wechat, "field 'mImageViewWechat'");
    view = finder.findRequiredView(source, R.id.icon_alipay, "field 'mImageViewAlipay'");
    target.mImageViewAlipay = finder.castView(view, R.id.icon_alipay, "field 'mImageViewAlipay'");
    view = finder.findRequiredView(source, R.id.pay_wechat, "method 'onPayWechat'");
    // DebouncingOnClickListener drops repeat clicks that arrive before the main thread has
    // re-enabled clicks after the previous one, so a fast double tap runs the dialog method once.
    view.setOnClickListener(new butterknife.internal.DebouncingOnClickListener() {
      @Override public void doClick(
        android.view.View p0
      ) {
        target.onPayWechat();
      }
    });
    view = finder.findRequiredView(source, R.id.pay_alipay, "method 'onPayAlipay'");
    view.setOnClickListener(new butterknife.internal.DebouncingOnClickListener() {
      @Override public void doClick(
        android.view.View p0
      ) {
        target.onPayAlipay();
      }
    });
    view = finder.findRequiredView(source, R.id.recharge, "method 'onClickRecharge'");
    view.setOnClickListener(new butterknife.internal.DebouncingOnClickListener() {
      @Override public void doClick(
        android.view.View p0
      ) {
        target.onClickRecharge();
      }
    });
    view = finder.findRequiredView(source, R.id.close, "method 'onClickClose'");
    view.setOnClickListener(new butterknife.internal.DebouncingOnClickListener() {
      @Override public void doClick(
        android.view.View p0
      ) {
        target.onClickClose();
      }
    });
  }

  /**
   * Only the fields are cleared; the click listeners stay on the views, still holding the target,
   * until those views are discarded.
   */
  @Override public void unbind(T target) {
    target.mTextViewGameName = null;
    target.mTextViewGamePrice = null;
    target.mTextViewTotal = null;
    target.mTextViewAmount = null;
    target.mSelectWechat = null;
    target.mSelectAlipay = null;
    target.mImageViewWechat = null;
    target.mImageViewAlipay = null;
  }
}
