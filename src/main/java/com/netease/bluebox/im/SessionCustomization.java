/*
 * Serializable per-session settings passed to MessageFragment under the "customization" argument:
 * background image and color, toolbar buttons, extra input actions and a sticker flag.
 * MessageFragment reads backgroundUri, backgroundColor and actions.
 */
package com.netease.bluebox.im;

import android.app.Activity;
import android.content.Intent;

import com.netease.bluebox.im.actions.BaseAction;
import com.netease.nimlib.sdk.msg.attachment.MsgAttachment;

import java.io.Serializable;
import java.util.ArrayList;

public class SessionCustomization implements Serializable {

    // 背景
    public String backgroundUri;

    // 背景颜色
    public int backgroundColor;

    // 工具栏按钮
    public ArrayList<Object> buttons;

    // 定制的actions
    public ArrayList<BaseAction> actions;

    // 表情贴图
    public boolean withSticker;

    /**
     * Returns null for any category and item; subclasses may override it to build an attachment.
     */
    public MsgAttachment createStickerAttachment(String category, String item) {
        return null;
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    }
}
