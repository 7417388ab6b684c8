/*
 * Connects the comment editor layout to CommentEditActivity's fields and click handlers, and
 * clears those fields on unbind. bind looks up each id in source through the ButterKnife Finder.
 * findRequiredView throws if the view is absent, and castView narrows it to the field's type. The
 * quoted descriptions only label the field or method in those error messages. Two clicks are
 * routed to the activity's onEmoji and onPicture.
 */
package com.netease.bluebox.comment.edit;

import android.support.v4.view.ViewPager;
import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.netease.bluebox.R;
import com.netease.bluebox.richeditor.RichEditor;
import com.netease.bluebox.view.LoadingView;
import com.netease.bluebox.view.ViewPagerIndicator;

public class CommentEditActivity$$ViewBinder<T extends CommentEditActivity> implements ButterKnife.ViewBinder<T> {
    @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
        View view;
        view = (View) finder.findRequiredView(source, R.id.content, "field 'mEditorContent'");
        target.mEditorContent = (RichEditor) finder.castView(view, R.id.content, "field 'mEditorContent'");
        view = (View) finder.findRequiredView(source, R.id.emoji_layout, "field 'mViewChunkEmoji'");
        target.mViewChunkEmoji = view;
        view = (View) finder.findRequiredView(source, R.id.emoji_pager, "field 'mEmojiPager'");
        target.mEmojiPager = (ViewPager) finder.castView(view, R.id.emoji_pager, "field 'mEmojiPager'");
        view = (View) finder.findRequiredView(source, R.id.emoji_indicator, "field 'mEmojiIndicator'");
        target.mEmojiIndicator = (ViewPagerIndicator) finder.castView(view, R.id.emoji_indicator, "field 'mEmojiIndicator'");
        view = (View) finder.findRequiredView(source, R.id.emoji, "field 'mEmojiBtn' and method 'onEmoji'");
        target.mEmojiBtn = view;
        // DebouncingOnClickListener drops a click that comes too soon after the previous one, so a
        // quick double tap runs onEmoji only once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override public void doClick(View p0) {
                target.onEmoji();
            }
        });
        view = (View) finder.findRequiredView(source, R.id.loading, "field 'mLoadingView'");
        target.mLoadingView = (LoadingView) finder.castView(view, R.id.loading, "field 'mLoadingView'");
        // The picture view gets a listener but no field, so unbind has nothing to clear for it.
        view = (View) finder.findRequiredView(source, R.id.picture, "method 'onPicture'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override public void doClick(View p0) {
                target.onPicture();
            }
        });
    }

    /**
     * unbind only nulls the six fields; the listeners stay attached to their views.
     */
    @Override public void unbind(T target) {
        target.mEditorContent = null;
        target.mViewChunkEmoji = null;
        target.mEmojiPager = null;
        target.mEmojiIndicator = null;
        target.mEmojiBtn = null;
        target.mLoadingView = null;
    }
}
