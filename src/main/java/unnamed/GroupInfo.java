/*
 * Jackson model for a group's settings: titles, owner and admin id lists, rights bits, display
 * mode and group id. Null fields are left out when writing, and unknown keys are ignored when
 * reading.
 */
package unnamed;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class GroupInfo {

    @JsonProperty("admin_title")
    public String adminTitle;
    /**
     * Both id lists start empty rather than null, so unless set to null they are written as empty
     * arrays.
     */
    @JsonProperty("owner")
    public List<Integer> owner = new ArrayList<>();
    @JsonProperty("admins")
    public List<Integer> admins = new ArrayList<>();
    @JsonProperty("rights")
    public int rights = Flags.FLAG_NONE;
    @JsonProperty("display_mode")
    public int displayMode = 1;
    @JsonProperty("gid")
    public int gid = 0;
    @JsonProperty("owner_title")
    public String ownerTitle;
}
