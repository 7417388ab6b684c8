/*
 * A comment draft built on RichEditInfo, with a target id and a test for emptiness.
 */
package com.netease.bluebox.domain.model;

import android.text.TextUtils;

/**
 * A comment draft; id is the thread it belongs to (below 0 when not bound yet).
 */
public class CommentEditInfo extends RichEditInfo {

    public int id = -1;

    /**
     * Empty means no text and no image mappings; atUsers and atGames are not checked.
     */
    public boolean isEmpty() {
        return TextUtils.isEmpty(content) && (imageMappings == null || imageMappings.isEmpty());
    }
}
