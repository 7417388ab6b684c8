/*
 * Connects FollowRankBoardActivity's nine view fields to their layout ids, and clears them all
 * again.
 */
package com.netease.bluebox.box_module.rank;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.facebook.drawee.view.SimpleDraweeView;
import com.netease.bluebox.R;

public class FollowRankBoardActivity$$ViewBinder<T extends FollowRankBoardActivity> implements ButterKnife.ViewBinder<T> {
  /**
   * findRequiredView fails when an id is missing from the layout, and castView converts the found
   * view to the field's declared type.
   */
  @Override public void bind(ButterKnife.Finder finder, final T target, Object source) {
    target.mUserHeader = finder.castView((View) finder.findRequiredView(source, R.id.user_header, "field 'mUserHeader'"), R.id.user_header, "field 'mUserHeader'");
    target.mChunkUser = (View) finder.findRequiredView(source, R.id.chunk_user, "field 'mChunkUser'");
    target.mUserAvatar = finder.castView((View) finder.findRequiredView(source, R.id.user_avatar, "field 'mUserAvatar'"), R.id.user_avatar, "field 'mUserAvatar'");
    target.mUserName = finder.castView((View) finder.findRequiredView(source, R.id.user_name, "field 'mUserName'"), R.id.user_name, "field 'mUserName'");
    target.mChunkList = (View) finder.findRequiredView(source, R.id.chunk_list, "field 'mChunkList'");
    // The list field is bound to the generic recyclerview id rather than an id named after the
    // field.
    target.mViewUserList = finder.castView((View) finder.findRequiredView(source, R.id.recyclerview, "field 'mViewUserList'"), R.id.recyclerview, "field 'mViewUserList'");
    target.mChunkSelf = (View) finder.findRequiredView(source, R.id.chunk_self, "field 'mChunkSelf'");
    target.mUserMeAvatar = finder.castView((View) finder.findRequiredView(source, R.id.user_me, "field 'mUserMeAvatar'"), R.id.user_me, "field 'mUserMeAvatar'");
    target.mUserMeDesc = finder.castView((View) finder.findRequiredView(source, R.id.desc_me, "field 'mUserMeDesc'"), R.id.desc_me, "field 'mUserMeDesc'");
  }

  /**
   * Setting all nine fields to null on unbind keeps the activity from holding its views after
   * onDestroy calls ButterKnife.unbind.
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
