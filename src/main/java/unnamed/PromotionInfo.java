/*
 * Jackson model of one promotion: title, share and danmaku options, a type code, a small json_info
 * object and two images. Nested objects start non-null, so a reply without them still yields
 * defaults rather than null.
 */
package unnamed;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.netease.bluebox.data.ImageFile;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class PromotionInfo {
    
    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class JsonInfo {
        
        /**
         * pid stays -1 when json_info has no pid key.
         */
        @JsonProperty("pid")
        public int pid = -1;
        
        @JsonProperty("url")
        public String url;
        
        public JsonInfo() {
        }
    }
    
    public PromotionInfo() {
    }
    
    @JsonProperty("title")
    public String title;
    /**
     * Both flags read false when their keys are missing.
     */
    @JsonProperty("is_danmaku")
    public boolean isDanmaku = false;
    @JsonProperty("is_share")
    public boolean isShare = false;
    @JsonProperty("share_title")
    public String shareTitle;
    @JsonProperty("share_url")
    public String shareUrl;
    @JsonProperty("share_description")
    public String shareDescription;
    @JsonProperty("promotion_type")
    public int promotionType;
    /**
     * These pre-built defaults are replaced only when the key is present; an explicit JSON null
     * sets the field to null.
     */
    @JsonProperty("json_info")
    public JsonInfo jsonInfo = new JsonInfo();
    @JsonProperty("thumb")
    public ImageFile thumb = new ImageFile();
    @JsonProperty("banner")
    public ImageFile banner = new ImageFile();
    
    @JsonProperty("danmaku_source")
    public String danmakuSource;
    
    @JsonProperty("danmaku_pid")
    public int danmakuPid;
}
