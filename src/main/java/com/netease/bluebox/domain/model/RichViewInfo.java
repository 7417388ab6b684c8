/*
 * Rich text for display, extended by CommentInfo. Jackson fills the html content and the lists of
 * images, @users and @games.
 */
package com.netease.bluebox.domain.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.netease.bluebox.data.ImageFile;
import com.netease.bluebox.data.UserBase;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Rich text shown read-only (RichViewWidget): the html content of a thread or comment, with the
 * images, @users and @games it names.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class RichViewInfo implements Serializable {

    /**
     * The field is protected and has a getter and setter; the annotation on the field lets Jackson
     * fill it directly.
     */
    @JsonProperty("content")
    protected String content;

    /**
     * The lists start empty, so a missing key never leaves them null.
     */
    @JsonProperty("images")   public List<ImageFile> images = new ArrayList<>();
    @JsonProperty("at_users") public List<UserBase> atUsers = new ArrayList<>();
    @JsonProperty("at_games") public List<GameEditInfo> atGames = new ArrayList<>();

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
