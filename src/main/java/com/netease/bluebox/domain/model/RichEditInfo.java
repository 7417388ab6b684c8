/*
 * The draft-side counterpart of RichViewInfo: the same JSON fields, plus editor state that Jackson
 * never sees. imageMappings and listImageIndex are Java-serialized with the draft. The SparseArray
 * mappings are transient and are recreated in readObject.
 */
package com.netease.bluebox.domain.model;

import android.util.SparseArray;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.netease.bluebox.data.ImageFile;
import com.netease.bluebox.data.UserBase;
import com.netease.bluebox.richeditor.item.RichItemContract.ImageEditInfo;
import com.netease.bluebox.richeditor.item.RichItemContract.RichEditItemInfo;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Rich text being edited: the html content with the images, @users and @games it names, and the
 * editor's mappings of them (images by url, users and games by id).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class RichEditInfo implements Serializable {

    /**
     * Same keys as RichViewInfo, but public and not a subclass, so a draft and displayed text are
     * separate types.
     */
    @JsonProperty("content")  public String content;
    @JsonProperty("images")   public List<ImageFile> images = new ArrayList<>();
    @JsonProperty("at_users") public List<UserBase> atUsers = new ArrayList<>();
    @JsonProperty("at_games") public List<GameEditInfo> atGames = new ArrayList<>();

    /**
     * Keyed by image url. CommentEditInfo.isEmpty counts an image only when it appears here, not
     * in images.
     */
    @JsonIgnore public Map<String, ImageEditInfo> imageMappings = new HashMap<>();
    /**
     * Transient because SparseArray is not Serializable; the keys are user ids.
     */
    @JsonIgnore public transient SparseArray<RichEditItemInfo<UserBase>> atUserMappings = new SparseArray<>();
    @JsonIgnore public transient SparseArray<RichEditItemInfo<GameEditInfo>> atGameMappings = new SparseArray<>();
    /**
     * Index of the image last looked up by url; -1 when none.
     */
    @JsonIgnore public int listImageIndex = -1;

    /**
     * The id mappings are not serialized (drafts are stored as serialized objects); they come back
     * empty and the editor rebuilds them from atUsers and atGames.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        // Field initializers don't run when an object is deserialized, so without these lines both
        // arrays would be null.
        in.defaultReadObject();
        atUserMappings = new SparseArray<>();
        atGameMappings = new SparseArray<>();
    }
}
