/*
 * The id, name and icon string of a mentioned game. It is Serializable so that the RichEditInfo
 * drafts holding it can be serialized.
 */
package com.netease.bluebox.domain.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * A game named (@game) in rich text.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class GameEditInfo implements Serializable {

    @JsonProperty("id")   public int id;
    @JsonProperty("name") public String name;
    @JsonProperty("icon") public String icon;
}
