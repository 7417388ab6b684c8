/*
 * Binds the R.id.imagelist view from the inflated layout into the fragment's mGroupList field, and
 * clears that field again on unbind.
 */
package com.netease.bluebox.thread.edit;

import android.view.View;

import butterknife.ButterKnife;

import com.netease.bluebox.R;

public class ThreadEditFragmentImage$$ViewBinder<T extends ThreadEditFragmentImage> implements ButterKnife.ViewBinder<T> {
    @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
        View view;
        // ButterKnife throws if the id is missing, so a layout without the list fails at bind
        // time.
        view = finder.findRequiredView(source, R.id.imagelist, "field 'mGroupList'");
        target.mGroupList = finder.castView(view, R.id.imagelist, "field 'mGroupList'");
    }

    @Override public void unbind(T target) {
        target.mGroupList = null;
    }
}
