/*
 * Maps a share record from JSON. user starts as an empty User, so a reply without "user" still
 * leaves it non-null. shareId is an Integer, so it can be null and is then left out on writing.
 */
package unnamed;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.netease.bluebox.data.User;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ShareInfo {
    @JsonProperty("id")
    public Integer shareId; // 分享id
    @JsonProperty("user")
    public User user = new User(); // 分享用户

    @JsonProperty("is_share")
    public boolean isShare = false;

    @JsonProperty("is_danmaku")
    public boolean isDanmaku = false; // 是否拥有弹幕
}
