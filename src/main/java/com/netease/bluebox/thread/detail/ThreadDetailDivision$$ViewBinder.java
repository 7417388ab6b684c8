/*
 * Wires each bound view field of the thread detail component to its view in the inflated layout,
 * and releases the fields again. bind looks up every id with findRequiredView, which throws,
 * naming the quoted field, when the layout lacks that id. castView then casts the view to the
 * field's declared type; the user wrapper is stored as a plain View with no cast. unbind sets all
 * ten fields back to null so the target no longer references the views. The ids and field list
 * here must stay in step with the target's @Bind fields and its layout.
 */
package com.netease.bluebox.thread.detail;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.facebook.drawee.view.SimpleDraweeView;
import com.netease.bluebox.R;
import com.netease.bluebox.richeditor.widget.RichViewWidget;
import com.netease.bluebox.view.LevelView;

// CHECKSTYLE IGNORE
public class ThreadDetailDivision$$ViewBinder<T extends ThreadDetailDivision> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.title, "field 'mTitle'");
    target.mTitle = finder.castView(view, R.id.title, "field 'mTitle'");
    view = finder.findRequiredView(source, R.id.body, "field 'mContentBody'");
    target.mContentBody = finder.castView(view, R.id.body, "field 'mContentBody'");
    view = finder.findRequiredView(source, R.id.user_wrapper, "field 'mViewUserWrapper'");
    target.mViewUserWrapper = view;
    view = finder.findRequiredView(source, R.id.user_avatar, "field 'mUserAvatar'");
    target.mUserAvatar = finder.castView(view, R.id.user_avatar, "field 'mUserAvatar'");
    view = finder.findRequiredView(source, R.id.user_name, "field 'mUserName'");
    target.mUserName = finder.castView(view, R.id.user_name, "field 'mUserName'");
    view = finder.findRequiredView(source, R.id.user_level, "field 'mUserLevel'");
    target.mUserLevel = finder.castView(view, R.id.user_level, "field 'mUserLevel'");
    view = finder.findRequiredView(source, R.id.viewcount, "field 'mViewCount'");
    target.mViewCount = finder.castView(view, R.id.viewcount, "field 'mViewCount'");
    view = finder.findRequiredView(source, R.id.follow_state, "field 'mUserFollowStatus'");
    target.mUserFollowStatus = finder.castView(view, R.id.follow_state, "field 'mUserFollowStatus'");
    view = finder.findRequiredView(source, R.id.user_group, "field 'mUserGroup'");
    target.mUserGroup = finder.castView(view, R.id.user_group, "field 'mUserGroup'");
    view = finder.findRequiredView(source, R.id.user_group_desc, "field 'mUserGroupDesc'");
    target.mUserGroupDesc = finder.castView(view, R.id.user_group_desc, "field 'mUserGroupDesc'");
  }

  @Override public void unbind(T target) {
    target.mTitle = null;
    target.mContentBody = null;
    target.mViewUserWrapper = null;
    target.mUserAvatar = null;
    target.mUserName = null;
    target.mUserLevel = null;
    target.mViewCount = null;
    target.mUserFollowStatus = null;
    target.mUserGroup = null;
    target.mUserGroupDesc = null;
  }
}
