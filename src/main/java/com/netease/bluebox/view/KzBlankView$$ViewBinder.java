/*
 * Fills KzBlankView's text and image fields with the blank_text and blank_image views found under
 * source, casting each one, and sets both fields back to null on unbind.
 */
package com.netease.bluebox.view;

import android.view.View;
import android.widget.ImageView;

import butterknife.ButterKnife;

import com.netease.bluebox.R;

// Generated code from Butter Knife. Do not modify!
public class KzBlankView$$ViewBinder<T extends KzBlankView> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView makes Butter Knife fail when a view is missing, so both ids must exist in
    // the inflated layout.
    view = finder.findRequiredView(source, R.id.blank_text, "field 'mKzTextView'");
    target.mKzTextView = finder.castView(view, R.id.blank_text, "field 'mKzTextView'");
    view = finder.findRequiredView(source, R.id.blank_image, "field 'mImageView'");
    target.mImageView = finder.castView(view, R.id.blank_image, "field 'mImageView'");
  }

  @Override public void unbind(T target) {
    target.mKzTextView = null;
    target.mImageView = null;
  }
}
