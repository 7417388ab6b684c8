/*
 * Copies the nine annotated view fields of ThreadLifeBoardActivity from a source by resource id,
 * and clears them again. bind looks up each id with findRequiredView, which requires the view to
 * exist, and casts it to the field's type. unbind nulls the same fields.
 */
package com.netease.bluebox.thread.ui;

import android.view.View;

import butterknife.ButterKnife;

import com.netease.bluebox.R;

public class ThreadLifeBoardActivity$$ViewBinder<T extends ThreadLifeBoardActivity> implements ButterKnife.ViewBinder<T> {
  /**
   * Each lookup passes a label naming the target field, so a missing view can be reported by field
   * name.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.user_header, "field 'mUserHeader'");
    target.mUserHeader = finder.castView(view, R.id.user_header, "field 'mUserHeader'");
    view = finder.findRequiredView(source, R.id.chunk_user, "field 'mChunkUser'");
    // The chunk fields are declared as plain View, so they are assigned directly without castView.
    target.mChunkUser = view;
    view = finder.findRequiredView(source, R.id.user_avatar, "field 'mUserAvatar'");
    target.mUserAvatar = finder.castView(view, R.id.user_avatar, "field 'mUserAvatar'");
    view = finder.findRequiredView(source, R.id.user_name, "field 'mUserName'");
    target.mUserName = finder.castView(view, R.id.user_name, "field 'mUserName'");
    view = finder.findRequiredView(source, R.id.chunk_list, "field 'mChunkList'");
    target.mChunkList = view;
    view = finder.findRequiredView(source, R.id.recyclerview, "field 'mViewUserList'");
    target.mViewUserList = finder.castView(view, R.id.recyclerview, "field 'mViewUserList'");
    view = finder.findRequiredView(source, R.id.chunk_self, "field 'mChunkSelf'");
    target.mChunkSelf = view;
    view = finder.findRequiredView(source, R.id.user_me, "field 'mUserMeAvatar'");
    target.mUserMeAvatar = finder.castView(view, R.id.user_me, "field 'mUserMeAvatar'");
    view = finder.findRequiredView(source, R.id.desc_me, "field 'mUserMeDesc'");
    target.mUserMeDesc = finder.castView(view, R.id.desc_me, "field 'mUserMeDesc'");
  }

  /**
   * Sets the same nine fields back to null, so the activity no longer holds references to the
   * views.
   */
  @Override public void unbind(T target) {
    target.mUserHeader = null;
    target.mChunkUser = null;
    target.mUserAvatar = null;
    target.mUserName = null;
    target.mChunkList = null;
    target.mViewUserList = null;
    target.mChunkSelf = null;
    target.mUserMeAvatar = null;
    target.mUserMeDesc = null;
  }
}
