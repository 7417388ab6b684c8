/*
 * Payload with no fields; reading it accepts any object and ignores what it holds.
 */
package unnamed;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class EmptyPayload {


}
