/*
 * JSON model of upload settings: token, project_name, and the HTTP method and url. When the JSON
 * omits them, method defaults to POST and url to an empty string.
 */
package unnamed;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class UploadConfig {

    @JsonProperty("token")
    public String token;

    @JsonProperty("project_name")
    public String projectName;

    @JsonProperty("method")
    public String method = "POST";

    @JsonProperty("url")
    public String url = "";
}
