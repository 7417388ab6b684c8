/*
 * JSON body that lists apps with name, package, version and status flags, with each entry built
 * from a CommentItem.
 */
package unnamed;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class AppListRequest {

    @JsonProperty("apps")
    public List<AppInfo> apps = new ArrayList<>();

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class AppInfo {

        @JsonProperty("name")
        public String name;

        /**
         * Starts at 1. fromAppInfo sets it to 1 when the item is enabled and to 0 otherwise.
         */
        @JsonProperty("status")
        public int status = 1;

        @JsonProperty("system")
        public boolean system;

        @JsonProperty("version_code")
        public int versionCode;

        @JsonProperty("version_name")
        public String versionName;

        @JsonProperty("package_name")
        public String packageName;

        /**
         * Copies the item's getters across: subtitle to name, summary to package name, selected to
         * system, sort order to version code and url to version name.
         */
        public static AppInfo fromAppInfo(CommentItem appInfo) {
            AppInfo info = new AppInfo();
            info.name = appInfo.getSubtitle();
            info.packageName = appInfo.getSummary();
            info.system = appInfo.getSelected();
            info.versionCode = appInfo.getSortOrder();
            info.versionName = appInfo.getUrl();
            info.status = appInfo.enabled ? 1 : 0;
            return info;
        }

    }
}
