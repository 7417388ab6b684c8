/*
 * Jackson model with no fields that ignores every JSON property.
 */
package unnamed;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class EmptyResponse {
}
