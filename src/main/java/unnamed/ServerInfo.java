/*
 * Maps one server entry from JSON: its display name, numeric id and a nested detail block. Unknown
 * keys are ignored at both levels, and nulls are omitted only for the outer object. A missing
 * "server_id" leaves it at 0.
 */
package unnamed;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ServerInfo {
    @JsonProperty("server_name")
    public String serverName;

    @JsonProperty("server_id")
    public int serverId;

    /** The box server_info answer: the server's name and platform (1 phone, 2 PC). */
    @JsonProperty("detail")
    public Detail detail;

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Detail {
        @JsonProperty("name")
        public String name;

        @JsonProperty("platform")
        public int platform;
    }
}
