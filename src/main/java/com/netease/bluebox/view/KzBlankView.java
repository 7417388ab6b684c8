/*
 * Shows a placeholder made of a message and a tinted vector image inside this RelativeLayout. It
 * inflates view_blank into itself, binds the child fields with Butter Knife, and applies optional
 * text and image attributes. The views are bound again when attached and unbound when detached, so
 * the setters need the view to be bound.
 */
package com.netease.bluebox.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.netease.bluebox.R;

import unnamed.VectorDrawableUtils;

public class KzBlankView extends RelativeLayout {

    @Bind(R.id.blank_text)
    KzTextView mKzTextView;

    @Bind(R.id.blank_image)
    ImageView mImageView;

    public KzBlankView(Context context){
        super(context);
        initAttributes(null,0);
    }

    public KzBlankView(Context context,AttributeSet attrs){
        super(context,attrs);
        initAttributes(attrs,0);
    }

    public KzBlankView(Context context,AttributeSet attrs,int defStyle){
        super(context,attrs,defStyle);
        initAttributes(attrs,defStyle);
    }

    /**
     * Both attribute values are read before recycle. The layout must be inflated before bind,
     * because the bound fields refer to its children.
     */
    private void initAttributes(AttributeSet attrs,int defStyle){
        final TypedArray a = getContext().obtainStyledAttributes(
                attrs, R.styleable.KzBlankView, defStyle, 0);

        String text=a.getString(1);
        int imageId=a.getResourceId(0, 0);

        a.recycle();

        inflate(getContext(), R.layout.view_blank, this);
        ButterKnife.bind(this);

        // Null when the attribute is absent, which keeps the layout's own text.
        if(text!=null) {
            mKzTextView.setText(text);
        }

        // A resource id of 0 means no image attribute, so the image from the layout is kept.
        if(imageId!=0){
            mImageView.setImageDrawable(VectorDrawableUtils.getTintedVector(imageId, R.color.ColorIconBlank));
        }

    }

    public void setText(String text){
        mKzTextView.setText(text);
    }

    /**
     * Turns off single-line mode so long messages wrap.
     */
    public void setMultiText(String text){
        mKzTextView.setSingleLine(false);
        mKzTextView.setText(text);
    }

    /**
     * The image is tinted with the same blank-icon color as the one set from the attribute.
     */
    public void setImageDrawableId(int id){
        mImageView.setImageDrawable(VectorDrawableUtils.getTintedVector(id, R.color.ColorIconBlank));
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Binding again restores the fields that the detach path cleared.
        ButterKnife.bind(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Unbind runs before the superclass detach, and it leaves both fields null until the next
        // attach.
        ButterKnife.unbind(this);
        super.onDetachedFromWindow();
    }
}
