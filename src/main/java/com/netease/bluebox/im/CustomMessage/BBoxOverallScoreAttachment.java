/*
 * Custom IM message body that carries a game card in its "data" key and passes type
 * "bbox_achievements" to the CustomAttachment constructor; the no-argument constructor lets
 * Jackson create it.
 */
package com.netease.bluebox.im.CustomMessage;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import unnamed.GameCardData;

/**
 * 整体评级消息体
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class BBoxOverallScoreAttachment extends CustomAttachment {

    @JsonProperty("data")
    public GameCardData data;

    public BBoxOverallScoreAttachment() {
        super("bbox_achievements");
    }

}
