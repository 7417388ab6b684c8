package unnamed;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * Accepts any JSON object; serializes as an empty object.
 * Empty body for requests or responses with no fields; unknown fields in a reply are ignored.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class EmptyJsonBody {
    
    public EmptyJsonBody() {
        
    }
}
