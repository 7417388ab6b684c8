package unnamed;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Accepts any JSON object; serializes as an empty object.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class EmptyJsonBody {}
