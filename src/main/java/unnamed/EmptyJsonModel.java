/*
 * Jackson model with no fields that accepts any JSON object by ignoring every key.
 */
package unnamed;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class EmptyJsonModel {}
