/*
 * JSON list of apps in a compact form, with each entry built from a CommentItem.
 */
package unnamed;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class AppListPayload {

    @JsonProperty("apps")
    public List<AppEntry> apps = new ArrayList<>();

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class AppEntry {


        @JsonProperty("p")
        public String p;

        @JsonProperty("m")
        public String m;

        public static AppEntry fromAppInfo(CommentItem appInfo) {
            AppEntry info = new AppEntry();
            info.p = appInfo.getSummary();
            // m is the md5Hex of sort order and title joined by "|". For example, sort order 12
            // and title "Foo" hash the string "12|Foo". p holds the summary unchanged.
            info.m = CommonUtils.md5Hex(appInfo.getSortOrder() + "|" + appInfo.getTitle());
            return info;
        }

    }
}
