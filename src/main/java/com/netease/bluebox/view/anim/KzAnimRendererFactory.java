/*
 * Maps an animation type number to a new renderer; any type other than 0 throws
 * IllegalArgumentException, so a bad type fails as soon as the renderer is made.
 */
package com.netease.bluebox.view.anim;

import android.content.Context;

import com.netease.bluebox.view.anim.render.PraiseRenderer;

/**
 * Makes the renderer for KzAnimView's animation type attribute: 0 is the praise animation.
 */
public class KzAnimRendererFactory {

    public static KzAnimRender createRenderer(Context context, int animType) {
        switch (animType) {
            case 0:
                return new PraiseRenderer(context);
            default:
                throw new IllegalArgumentException("unknown animation type " + animType);
        }
    }
}
