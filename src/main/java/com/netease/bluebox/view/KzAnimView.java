/*
 * Shows a KzAnimDrawable built around a renderer, and runs or stops it as the view's visibility
 * changes. Every constructor goes through initAttributes, which asks KzAnimRendererFactory for a
 * renderer matching an integer attribute and reads whether playback begins when the view becomes
 * visible. setRenderer can swap the drawable later. playAnim and stopAnim act on the current
 * drawable and do nothing while none exists.
 */
package com.netease.bluebox.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.netease.bluebox.view.anim.KzAnimDrawable;
import com.netease.bluebox.view.anim.KzAnimRender;
import com.netease.bluebox.view.anim.KzAnimRendererFactory;

import unnamed.Logger;
import com.netease.bluebox.R;

/**
 * 用来播放具有 KzAnimRender 逻辑处理的动画
 */
public class KzAnimView extends ImageView {

    private KzAnimDrawable animDrawable;
    /**
     * True only until initAttributes reads the attribute, whose default there is false. It stays
     * true when an exception is thrown before that read.
     */
    private boolean startOnVisible=true;
    public KzAnimView(Context context) {
        super(context);
        initAttributes(null,0);
    }

    public KzAnimView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(attrs,0);
    }

    public KzAnimView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(attrs,defStyle);
    }


    /**
     * Each call wraps the renderer in a new drawable and shows it. Later playAnim and stopAnim
     * calls act on this newest one.
     */
    public void setRenderer(KzAnimRender renderer){
        animDrawable=new KzAnimDrawable(renderer);
        setImageDrawable(animDrawable);
    }

    private void initAttributes(AttributeSet attrs,int defStyle){
        final TypedArray a = getContext().obtainStyledAttributes(
                attrs, R.styleable.KzAnimView, defStyle, 0);
        // An exception from the factory is logged and skips the startOnVisible read. The
        // TypedArray is still recycled afterwards.
        try{
            int animType= a.getInt(0,0);
            setRenderer(KzAnimRendererFactory.createRenderer(getContext(), animType));

            startOnVisible=a.getBoolean(1,false);
        }catch (Exception ex){
            Logger.logException(ex.toString(),ex);
        }

        a.recycle();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    public void playAnim(){
        if(animDrawable!=null){
            animDrawable.start();
        }
    }

    public void stopAnim(){
        if(animDrawable!=null){
            animDrawable.stop();
        }
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // The changed view may be this view or an ancestor. VISIBLE starts playback only when
        // startOnVisible is set, while INVISIBLE or GONE always stops it.
        if(visibility==VISIBLE){
            if(startOnVisible){
                playAnim();
            }
        }else{
            stopAnim();
        }
    }
}
