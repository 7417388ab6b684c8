/*
 * Forum model mapped from JSON by Jackson: unknown keys are skipped when reading and null fields
 * are left out when writing. Several JSON keys differ from the field names, such as incr_pc for
 * newPostCount.
 */
package unnamed;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.netease.bluebox.data.User;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ForumInfo {
    @JsonProperty("id")
    public int id = 0;
    @JsonProperty("name")
    public String name;
    @JsonProperty("incr_pc")
    public int newPostCount;
    @JsonProperty("post_count")
    public int postCount;
    @JsonProperty("population")
    public int population;
    @JsonProperty("type")
    public int type;
    @JsonProperty("verify")
    public boolean verified;
    @JsonProperty("avatar")
    public String avatar;
    @JsonProperty("background")
    public String background;
    @JsonProperty("intro")
    public String intro;
    @JsonProperty("member_type")
    public int memberType;
    @JsonProperty("admin_title")
    public String adminTitle;
    @JsonProperty("owner_title")
    public String ownerTitle;
    @JsonProperty("score")
    public int score;
    @JsonProperty("permit")
    public int permit;
    @JsonProperty("display_members")
    public List<User> displayMembers;

    public ForumInfo() {
    }

    /**
     * Builds a minimal forum from id, name and avatar; every count stays 0 and the other strings
     * stay null.
     */
    public ForumInfo(int forumId, String forumName, String avatar) {
        this.id = forumId;
        this.name = forumName;
        this.avatar = avatar;
    }

    /**
     * Only type 1 counts as open; any other value, including the default 0, does not.
     */
    public boolean isOpenType() {
        return type == 1;
    }
}
