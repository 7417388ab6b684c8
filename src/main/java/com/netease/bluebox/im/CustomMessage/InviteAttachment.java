/*
 * Custom IM message body for a team-up invite: a game card under "data", with type
 * "bbox_invite_game" passed to the CustomAttachment constructor when Jackson or callers create it.
 */
package com.netease.bluebox.im.CustomMessage;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import unnamed.GameCardData;

/**
 * 组队
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class InviteAttachment extends CustomAttachment {

    @JsonProperty("data")
    public GameCardData data;

    public InviteAttachment() {
        super("bbox_invite_game");
    }
}
