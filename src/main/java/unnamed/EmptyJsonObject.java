/*
 * Field-less Jackson type: every key of an incoming JSON object is ignored, so any object body can
 * be read.
 */
package unnamed;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class EmptyJsonObject {
    
    public EmptyJsonObject() {
        
    }
}
