/*
 * Header bar that shows an avatar, a name and a subtitle. Each constructor inflates the header
 * layout into this LinearLayout and caches the three child views. setHeaderInfo then fills them
 * and can be called again to replace the content.
 */
package com.netease.bluebox.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.netease.bluebox.R;

import unnamed.ImageHelper;

public class UserHeaderLayout extends LinearLayout {
    private SimpleDraweeView avatarView;
    private TextView nameView, subtitleView;

    public UserHeaderLayout(Context context)
    {
        super(context);
        initViews(context);
    }

    public UserHeaderLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);

    }

    public UserHeaderLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    /**
     * The cached views are assigned only here, so this must finish before setHeaderInfo is called.
     */
    private void initViews(Context context) {
        LayoutInflater.from(context).inflate(R.layout.user_header, this);
        avatarView = (SimpleDraweeView) findViewById(R.id.avatar);
        nameView = (TextView) findViewById(R.id.textView1);
        subtitleView = (TextView) findViewById(R.id.textView2);
        ImageHelper.tintImageView(avatarView);
    }

    /**
     * The avatar goes to ImageHelper.loadImage, and the two strings go straight to their text
     * views.
     */
    public void setHeaderInfo(String avatar, String nameStr, String subtitle){
        ImageHelper.loadImage(avatarView, avatar);
        nameView.setText(nameStr);
        subtitleView.setText(subtitle);
    }
}
