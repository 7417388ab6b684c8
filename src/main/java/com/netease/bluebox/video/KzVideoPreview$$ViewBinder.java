/*
 * Connects a KzVideoPreview to the views of its inflated layout. bind finds each required view by
 * id in source, casts it to the field's type and stores it in the target. It also sets click
 * listeners on the play button and the controller toggle that call the target's handlers. unbind
 * clears the stored view fields, while the click listeners stay set on the views.
 */
package com.netease.bluebox.video;

import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.VideoView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.netease.bluebox.R;
import com.netease.bluebox.view.KzTextView;

public class KzVideoPreview$$ViewBinder<T extends KzVideoPreview> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // Each description string names the field or method, for the error raised when the id is not
    // found.
    view = finder.findRequiredView(source, R.id.video_view, "field 'mVideoView'");
    target.mVideoView = finder.castView(view, R.id.video_view, "field 'mVideoView'");
    view = finder.findRequiredView(source, R.id.seekbar, "field 'mSeekBar'");
    target.mSeekBar = finder.castView(view, R.id.seekbar, "field 'mSeekBar'");
    view = finder.findRequiredView(source, R.id.controller, "field 'mViewControllerBar'");
    target.mViewControllerBar = view;
    view = finder.findRequiredView(source, R.id.play, "field 'mPlayBtn' and method 'onBtnPlay'");
    target.mPlayBtn = finder.castView(view, R.id.play, "field 'mPlayBtn'");
    // DebouncingOnClickListener drops clicks that follow the first in quick succession, so a fast
    // double tap calls onBtnPlay only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View view) {
        target.onBtnPlay();
      }
    });
    view = finder.findRequiredView(source, R.id.position, "field 'mTimePos'");
    target.mTimePos = finder.castView(view, R.id.position, "field 'mTimePos'");
    // The toggle view is needed only for its click handler, so it is not stored in a field.
    view = finder.findRequiredView(source, R.id.controller_toggle, "method 'onControllerToggle'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View view) {
        target.onControllerToggle();
      }
    });
  }

  @Override public void unbind(T target) {
    target.mVideoView = null;
    target.mSeekBar = null;
    target.mViewControllerBar = null;
    target.mPlayBtn = null;
    target.mTimePos = null;
  }
}
