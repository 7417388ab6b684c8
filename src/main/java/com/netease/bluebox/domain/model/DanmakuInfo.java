/*
 * A Jackson-read bullet comment whose defaults fill in any missing key: mode 1, size 25 and colour
 * 0xffffff, which is white read as RGB.
 */
package com.netease.bluebox.domain.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One bullet comment over a video: its text, display mode, start time (ms from the video start),
 * font size and RGB colour.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class DanmakuInfo {

    @JsonProperty("content")    public String content;
    @JsonProperty("mode")       public int mode = 1;
    /**
     * A float, so fractional milliseconds are kept.
     */
    @JsonProperty("start_time") public float startTime;
    @JsonProperty("font_size")  public float fontSize = 25;
    @JsonProperty("font_color") public int fontColor = 0xffffff;
}
