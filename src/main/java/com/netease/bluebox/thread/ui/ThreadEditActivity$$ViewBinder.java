/*
 * Binds the activity's two LoadingView fields to the views with ids loading and waitting, looked
 * up in source.
 */
package com.netease.bluebox.thread.ui;

import android.view.View;

import butterknife.ButterKnife;

import com.netease.bluebox.R;
import com.netease.bluebox.view.LoadingView;

public class ThreadEditActivity$$ViewBinder<T extends ThreadEditActivity> implements ButterKnife.ViewBinder<T> {

  /**
   * findRequiredView fails when a view is absent, and the string names the field in that error.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.loading, "field 'mLoadingView'");
    target.mLoadingView = finder.castView(view, R.id.loading, "field 'mLoadingView'");
    view = finder.findRequiredView(source, R.id.waitting, "field 'mWattingView'");
    target.mWattingView = finder.castView(view, R.id.waitting, "field 'mWattingView'");
  }

  /**
   * Clears both fields so the activity no longer holds the views.
   */
  @Override public void unbind(T target) {
    target.mLoadingView = null;
    target.mWattingView = null;
  }
}
