/*
 * Response that holds a return code and the download URLs for a paid item: the apk, the main and
 * patch obb files, and the data file.
 */
package unnamed;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class PaidInfo {

    @JsonProperty("ret_code")
    public int retCode = 0;

    /**
     * Starts non-null so callers can read the URL fields even when paid_url is missing. Each URL
     * is null if its key is absent.
     */
    @JsonProperty("paid_url")
    public PaidUrls paidUrl = new PaidUrls();

    /**
     * paid_url: {"apk_url":"","obb_main_url":"","obb_patch_url":"","data_url":""}
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class PaidUrls {

        @JsonProperty("apk_url")
        public String apkUrl;

        @JsonProperty("obb_main_url")
        public String obbMainUrl;

        @JsonProperty("obb_patch_url")
        public String obbPatchUrl;

        @JsonProperty("data_url")
        public String dataUrl;

    }

}
