/*
 * Finds the activity's thread list, bottom bar and comment button by id in the source hierarchy
 * and stores them in its fields; unbind sets the same three fields to null.
 */
package com.netease.bluebox.thread.ui;

import android.view.View;

import butterknife.ButterKnife;

import com.netease.bluebox.R;
import com.netease.bluebox.view.XRecyclerView;

public class ThreadDetailActivity$$ViewBinder<T extends ThreadDetailActivity> implements ButterKnife.ViewBinder<T> {
    @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
        View view;
        // The quoted description names the field in the error that findRequiredView reports when
        // the id is missing.
        view = finder.findRequiredView(source, R.id.thread, "field 'mViewThread'");
        target.mViewThread = finder.castView(view, R.id.thread, "field 'mViewThread'");
        view = finder.findRequiredView(source, R.id.bottombar, "field 'mViewBottomBar'");
        target.mViewBottomBar = view;
        view = finder.findRequiredView(source, R.id.comment, "field 'mBtnComment'");
        target.mBtnComment = view;
    }

    @Override public void unbind(T target) {
        target.mViewThread = null;
        target.mViewBottomBar = null;
        target.mBtnComment = null;
    }
}
