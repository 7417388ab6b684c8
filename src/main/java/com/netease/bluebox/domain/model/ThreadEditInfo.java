/*
 * Holds a thread draft's id, type, title and chosen life on top of the inherited rich content and
 * image mappings; isEmpty says whether the draft holds nothing worth keeping.
 */
package com.netease.bluebox.domain.model;

import android.text.TextUtils;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A thread draft: title, content and the life in seconds chosen for it.
 */
public class ThreadEditInfo extends RichEditInfo {

    @JsonProperty("id")    public int id;
    @JsonProperty("type")  public int type;
    @JsonProperty("title") public String title;
    @JsonProperty("life")  public int life;

    /**
     * True only when title, content and image mappings are all absent; a null mapping list counts
     * as none, so a draft with only images is not empty.
     */
    public boolean isEmpty() {
        return TextUtils.isEmpty(title) && TextUtils.isEmpty(content)
                && (imageMappings == null || imageMappings.isEmpty());
    }
}
