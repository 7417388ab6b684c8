/*
 * Base for chat panel actions: a subclass supplies onClick and may override onActivityResult. The
 * panel must call setContainer and setIndex before onClick, since the activity, account and
 * session-type getters read the container and makeRequestCode uses the index.
 */
package com.netease.bluebox.im.actions;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;

import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;

import java.io.Serializable;

import unnamed.SessionParams;

/**
 * A button of the chat input panel's action grid. The panel hands it its session and its place in
 * the grid; results of activities it starts with makeRequestCode come back to onActivityResult.
 * <p/>
 * Actions travel in a Serializable SessionCustomization, so the session and a drawable icon are
 * not kept across serialisation.
 */
public abstract class BaseAction implements Serializable {

    private int iconResId;
    /**
     * A Drawable cannot be serialised, so after a round trip only iconResId is left, and it is 0
     * for an action built from a drawable.
     */
    private transient Drawable icon;
    private String title;

    /**
     * Null until setContainer runs and again after deserialisation; getActivity, getAccount and
     * getSessionType throw NullPointerException then.
     */
    private transient SessionParams container;
    /**
     * Defaults to 0, the first grid slot, if setIndex is never called.
     */
    private int index;

    protected BaseAction(int iconResId, String title) {
        this.iconResId = iconResId;
        this.title = title;
    }

    protected BaseAction(Drawable icon, String title) {
        this.icon = icon;
        this.title = title;
    }

    public abstract void onClick();

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public int getIconResId() {
        return iconResId;
    }

    public Drawable getIcon() {
        return icon;
    }

    public String getTitle() {
        return title;
    }

    public void setContainer(SessionParams container) {
        this.container = container;
    }

    public SessionParams getContainer() {
        return container;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public Activity getActivity() {
        return container.activity;
    }

    public String getAccount() {
        return container.sessionId;
    }

    public SessionTypeEnum getSessionType() {
        return container.sessionType;
    }

    /**
     * The action's own code (0..255) in the low byte, its place in the grid plus one above it, so
     * the panel can tell whose result came back: index 0 and code 1 give 257.
     */
    protected int makeRequestCode(int requestCode) {
        // The mask keeps only the low 8 bits, so a code of 257 is sent as 1; index 2 and code 5
        // give 3 * 256 + 5 = 773, which splits back as (773 >> 8) - 1 = 2 and 773 & 0xff = 5.
        return ((index + 1) << 8) + (requestCode & 0xff);
    }
}
