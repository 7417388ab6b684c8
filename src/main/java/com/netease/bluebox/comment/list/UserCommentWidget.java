/*
 * Compound view that inflates its layout into itself and shows a user's avatar and level. Every
 * constructor runs initView, which finds the two child views and sets the avatar's tint and
 * fallback image once. setUser then loads the avatar from the user's avatar field and passes level
 * and user type to the level view.
 */
package com.netease.bluebox.comment.list;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.facebook.drawee.view.SimpleDraweeView;
import com.netease.bluebox.R;
import com.netease.bluebox.data.User;
import com.netease.bluebox.view.LevelView;

import unnamed.DrawableCache;
import unnamed.ImageHelper;

public class UserCommentWidget extends LinearLayout {

    SimpleDraweeView avatar;
    LevelView level;
    User user;

    public UserCommentWidget(Context context) {
        super(context);
        initView();
    }

    public UserCommentWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public UserCommentWidget(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    private void initView() {
        // Inflating with this as root attaches the layout's children to this LinearLayout and
        // returns this, so the lookups below search the widget itself.
        View view = LayoutInflater.from(getContext()).inflate(R.layout.widget_user_comment, this);
        avatar = (SimpleDraweeView) view.findViewById(R.id.user_avatar);
        level = (LevelView) view.findViewById(R.id.user_level);
        ImageHelper.tintImageView(avatar);
        ImageHelper.setFallbackImages(avatar, DrawableCache.getInstance().getUserNoLogin());
    }

    public void setUser(User user) {
        this.user = user;
        // A null user only clears the field; the avatar and level keep whatever they showed
        // before.
        if (this.user != null) {
            ImageHelper.loadImage(avatar, user.avatar);
            level.setLevel(user.level, user.userType, false);
        }
    }
}
