/*
 * Holds one notice read from JSON, ignoring unknown keys. With no include rule, null fields are
 * still written, and a missing "rank" stays 0.
 */
package unnamed;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class NoticeItem {
    @JsonProperty("content")
    public String content; // 公告内容

    @JsonProperty("position")
    public String position;

    @JsonProperty("title")
    public String title; // 公告标题

    @JsonProperty("rank")
    public int rank;
}
