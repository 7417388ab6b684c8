/*
 * Jackson-bound view of one thread as the server sends it: unknown keys are skipped when reading,
 * null fields are left out when writing, and the rich body comes from RichViewInfo.
 */
package com.netease.bluebox.domain.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.netease.bluebox.data.User;

import unnamed.ForumInfo;

/**
 * A thread (post) with its author, group and life.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ThreadInfo extends RichViewInfo {

    @JsonProperty("id")           public int id;
    @JsonProperty("title")        public String title;
    @JsonProperty("user")         public User user;
    @JsonProperty("group")        public ForumInfo group;
    @JsonProperty("browse_count") public int browseCount;
    @JsonProperty("is_topped")    public boolean isTopped;
    @JsonProperty("permission")   public int permission;
    /**
     * Filled from its own json key, apart from the life_type inside life; nothing here checks that
     * the two agree.
     */
    @JsonProperty("life_type")    public int lifeType;
    @JsonProperty("life")         public ThreadLifeInfo life;
}
