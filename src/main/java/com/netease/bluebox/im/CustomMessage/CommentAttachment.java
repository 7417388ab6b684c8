/*
 * Custom IM attachment for mtype "comment", whose data is a CommentInfo that CustomAttachParser
 * converts from the message's "data" object.
 */
package com.netease.bluebox.im.CustomMessage;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.netease.bluebox.domain.model.CommentInfo;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class CommentAttachment extends CustomAttachment {

    @JsonProperty("data")
    public CommentInfo data;

    public CommentAttachment() {
        super("comment");
    }

    /**
     * Returns the parsed comment as is, so this is null when converting the "data" object failed
     * in the parser.
     */
    public CommentInfo getCameComment() {
        return data;
    }
}
