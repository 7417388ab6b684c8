/*
 * Carries one activity entry read from JSON: texts, style, picture, reward and a jump target.
 * Unknown JSON keys are ignored on reading, and null fields are left out when it is written back.
 */
package unnamed;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)

public class ActivityInfo {
    @JsonProperty("title")
    public String title; // 活动标题

    @JsonProperty("desc")
    public String description; // 活动描述

    @JsonProperty("btnDesc")
    public String buttonDescription; // 按钮文字说明

    @JsonProperty("css")
    public String cssStyle; // 按钮的css

    @JsonProperty("pic")
    public String picture; // 活动图标链接

    @JsonProperty("reward")
    public String reward; // 活动奖励

    @JsonProperty("jump")
    public String jumpUrl; // 活动跳转地址
}
