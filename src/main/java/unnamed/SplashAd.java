/*
 * Jackson model of a splash ad: a url, a jump target and a display duration.
 */
package unnamed;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class SplashAd {
    
    @JsonProperty("url")
    public String url;
    
    @JsonProperty("jump_url")
    public String jumpUrl;
    
    /**
     * 3800 is kept when the reply has no duration key.
     */
    @JsonProperty("duration")
    public int duration = 3800;
    
    public SplashAd() {
    }
}
