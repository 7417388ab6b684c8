/*
 * Base of all custom IM attachments: it holds the "mtype" discriminator and serializes the whole
 * object, subclass "data" field included, to JSON with Jackson. CustomAttachParser reads that same
 * shape back, keyed on mtype.
 */
package com.netease.bluebox.im.CustomMessage;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.netease.bluebox.api.ApiService;
import com.netease.nimlib.sdk.msg.attachment.MsgAttachment;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class CustomAttachment implements MsgAttachment {

    @JsonProperty("mtype")
    public String type;

    /**
     * Each subclass passes a fixed type string here, and it must match a case in
     * CustomAttachParser for the message to be parsed on receipt.
     */
    public CustomAttachment(String type) {
        this.type = type;
    }

    @Override
    public String toJson(boolean send) {
        ObjectMapper om = ApiService.getInstance().mapper;
        // Falls back to a fresh default mapper when ApiService has none yet, so serialization does
        // not fail on a null mapper.
        om = om == null ? new ObjectMapper() : om;
        try {
            return om.writeValueAsString(this);
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }

        // A serialization failure is only printed, and the caller gets null instead of JSON.
        return null;
    }
}
