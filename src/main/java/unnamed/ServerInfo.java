package unnamed;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * serverId defaults to 0 when absent, which getServerIdAt also returns for a bad position.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ServerInfo {
    @JsonProperty("server_name")
    public String serverName;

    @JsonProperty("server_id")
    public int serverId;
}
