/*
 * Custom IM attachment for mtype "message": a notice with a title, a content text and a link.
 * NoticeData is bound by plain Jackson bean binding, and the getters return null when data is
 * null.
 */
package com.netease.bluebox.im.CustomMessage;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class NoticeAttachment extends CustomAttachment {

    @JsonProperty("data")
    public NoticeData data;

    public NoticeAttachment() {
        super("message");
    }

    public String getTitle() {
        return data == null ? null : data.title;
    }

    public String getContent() {
        return data == null ? null : data.content;
    }

    public String getLink() {
        return data == null ? null : data.link;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class NoticeData implements Serializable{
        @JsonProperty("title")
        public String title;
        @JsonProperty("content")
        public String content;
        /**
         * The JSON key is "url" but the field is link, so both reading and writing use "url".
         */
        @JsonProperty("url")
        public String link;
    }
}
