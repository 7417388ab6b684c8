package unnamed;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.netease.bluebox.data.ImageFile;

/**
 * One promotion card of the promotion list: its image and title, where a tap leads and what a
 * share of its page says.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class PromotionItem {

    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class Target {

        @JsonProperty("url")
        public String url;
    }

    /**
     * 1 opens nothing, 2 opens target.url as a web page, 3 routes target.url.
     */
    @JsonProperty("type")
    public int type;

    @JsonProperty("title")
    public String title;

    @JsonProperty("image")
    public ImageFile image;

    @JsonProperty("target")
    public Target target;

    @JsonProperty("share_title")
    public String shareTitle;

    @JsonProperty("share_desc")
    public String shareDesc;

    @JsonProperty("share_url")
    public String shareUrl;
}
