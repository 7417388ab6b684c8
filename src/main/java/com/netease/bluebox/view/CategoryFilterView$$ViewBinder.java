/*
 * Connects a CategoryFilterView to its layout. bind looks up each required id in source, stores
 * the nine check image views in the target's fields, and attaches a debounced click listener to 27
 * views. Eighteen of these are the check, text and wrap views of six filter rows and call
 * onFilterClick. The other nine belong to three ordering rows and call onOrderClick, so a tap
 * anywhere on a row acts like a tap on its check. unbind clears only the nine fields.
 */
package com.netease.bluebox.view;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.netease.bluebox.R;

/**
 * The binder writes the target's fields directly, so those fields must not be private. Sharing
 * this package is what lets it reach the package-private fields of CategoryFilterView.
 */
public class CategoryFilterView$$ViewBinder<T extends com.netease.bluebox.view.CategoryFilterView> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(ButterKnife.Finder finder, final T target, Object source) {
    // One local is reused for every lookup. Each listener captures target, not view, so
    // reassigning view later does not affect listeners already attached.
    View view;
    // findRequiredView throws, with this description in its message, when source lacks the id. A
    // layout missing any of these ids therefore fails here at bind time instead of later through a
    // null field.
    view = finder.findRequiredView(source, R.id.chinese_check, "field 'mImageViewChinese' and method 'onFilterClick'");
    // castView checks the found view against the field's type and throws on a mismatch, naming the
    // field from this description.
    target.mImageViewChinese = finder.castView(view, R.id.chinese_check, "field 'mImageViewChinese'");
    // DebouncingOnClickListener drops a second click that arrives before its reset is posted back
    // to the main thread. A fast double tap therefore toggles a filter once, not twice and back
    // again.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onFilterClick(v);
      }
    });
    view = finder.findRequiredView(source, R.id.network_check, "field 'mImageViewNetwork' and method 'onFilterClick'");
    target.mImageViewNetwork = finder.castView(view, R.id.network_check, "field 'mImageViewNetwork'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onFilterClick(v);
      }
    });
    view = finder.findRequiredView(source, R.id.vpn_check, "field 'mImageViewVpn' and method 'onFilterClick'");
    target.mImageViewVpn = finder.castView(view, R.id.vpn_check, "field 'mImageViewVpn'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onFilterClick(v);
      }
    });
    view = finder.findRequiredView(source, R.id.gf_check, "field 'mImageViewGf' and method 'onFilterClick'");
    target.mImageViewGf = finder.castView(view, R.id.gf_check, "field 'mImageViewGf'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onFilterClick(v);
      }
    });
    // Same three steps as above: look up, store in the field, then route clicks to onFilterClick
    // for the controller row.
    view = finder.findRequiredView(source, R.id.controller_check, "field 'mImageViewController' and method 'onFilterClick'");
    target.mImageViewController = finder.castView(view, R.id.controller_check, "field 'mImageViewController'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onFilterClick(v);
      }
    });
    view = finder.findRequiredView(source, R.id.ga_check, "field 'mImageViewGa' and method 'onFilterClick'");
    target.mImageViewGa = finder.castView(view, R.id.ga_check, "field 'mImageViewGa'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onFilterClick(v);
      }
    });
    // From here the three order checks route to onOrderClick, which decides which list index to
    // use from the clicked view's id.
    view = finder.findRequiredView(source, R.id.publish_check, "field 'mImageViewPublish' and method 'onOrderClick'");
    target.mImageViewPublish = finder.castView(view, R.id.publish_check, "field 'mImageViewPublish'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onOrderClick(v);
      }
    });
    view = finder.findRequiredView(source, R.id.rank_check, "field 'mImageViewRank' and method 'onOrderClick'");
    target.mImageViewRank = finder.castView(view, R.id.rank_check, "field 'mImageViewRank'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onOrderClick(v);
      }
    });
    view = finder.findRequiredView(source, R.id.download_check, "field 'mImageViewDownload' and method 'onOrderClick'");
    target.mImageViewDownload = finder.castView(view, R.id.download_check, "field 'mImageViewDownload'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onOrderClick(v);
      }
    });
    // Text and wrap views have no field, so their description names only the method and unbind has
    // nothing to clear for them. Each one passes itself as v, which is why the target switches on
    // every id of a row.
    view = finder.findRequiredView(source, R.id.network_text, "method 'onFilterClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onFilterClick(v);
      }
    });
    // A wrap view and its inner text and check each get their own listener, so the one that
    // receives the touch is the one reported.
    view = finder.findRequiredView(source, R.id.network_wrap, "method 'onFilterClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onFilterClick(v);
      }
    });
    view = finder.findRequiredView(source, R.id.vpn_text, "method 'onFilterClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onFilterClick(v);
      }
    });
    view = finder.findRequiredView(source, R.id.vpn_wrap, "method 'onFilterClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onFilterClick(v);
      }
    });
    view = finder.findRequiredView(source, R.id.gf_text, "method 'onFilterClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onFilterClick(v);
      }
    });
    view = finder.findRequiredView(source, R.id.gf_wrap, "method 'onFilterClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onFilterClick(v);
      }
    });
    view = finder.findRequiredView(source, R.id.ga_text, "method 'onFilterClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onFilterClick(v);
      }
    });
    view = finder.findRequiredView(source, R.id.ga_wrap, "method 'onFilterClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onFilterClick(v);
      }
    });
    // Registration order does not matter; each view gets an independent listener instance.
    view = finder.findRequiredView(source, R.id.chinese_text, "method 'onFilterClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onFilterClick(v);
      }
    });
    view = finder.findRequiredView(source, R.id.chinese_wrap, "method 'onFilterClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onFilterClick(v);
      }
    });
    view = finder.findRequiredView(source, R.id.controller_text, "method 'onFilterClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onFilterClick(v);
      }
    });
    view = finder.findRequiredView(source, R.id.controller_wrap, "method 'onFilterClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onFilterClick(v);
      }
    });
    // Order rows: repeated taps on the same row keep that order selected rather than toggling it,
    // because onOrderClick assigns rather than flips.
    view = finder.findRequiredView(source, R.id.publish_text, "method 'onOrderClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onOrderClick(v);
      }
    });
    view = finder.findRequiredView(source, R.id.publish_wrap, "method 'onOrderClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onOrderClick(v);
      }
    });
    view = finder.findRequiredView(source, R.id.rank_text, "method 'onOrderClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onOrderClick(v);
      }
    });
    view = finder.findRequiredView(source, R.id.rank_wrap, "method 'onOrderClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onOrderClick(v);
      }
    });
    view = finder.findRequiredView(source, R.id.download_text, "method 'onOrderClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onOrderClick(v);
      }
    });
    // Last binding; the 27 listeners are complete only after this line.
    view = finder.findRequiredView(source, R.id.download_wrap, "method 'onOrderClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onOrderClick(v);
      }
    });
  }

  /**
   * Clears only the fields bind assigned. The 27 click listeners stay attached to their views and
   * keep their reference to target.
   */
  @Override
  public void unbind(T target) {
    target.mImageViewChinese = null;
    target.mImageViewNetwork = null;
    target.mImageViewVpn = null;
    target.mImageViewGf = null;
    target.mImageViewController = null;
    target.mImageViewGa = null;
    target.mImageViewPublish = null;
    target.mImageViewRank = null;
    target.mImageViewDownload = null;
  }
}
