/*
 * Binds the grid list field of the group picker to its grouplist view, throwing with the field
 * name if the layout lacks it, and nulls the field on unbind.
 */
package com.netease.bluebox.thread.edit;

import android.view.View;

import butterknife.ButterKnife;

import com.netease.bluebox.R;
import com.netease.bluebox.view.XRecyclerView;

// CHECKSTYLE IGNORE
public class ThreadEditFragmentGroup$$ViewBinder<T extends ThreadEditFragmentGroup> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.grouplist, "field 'mGroupList'");
    target.mGroupList = finder.castView(view, R.id.grouplist, "field 'mGroupList'");
  }

  @Override public void unbind(T target) {
    target.mGroupList = null;
  }
}
