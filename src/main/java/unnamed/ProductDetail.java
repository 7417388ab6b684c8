/*
 * Declares no properties, so with ignoreUnknown any JSON object deserializes into it but none of
 * its values are kept.
 */
package unnamed;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

// ignore all fields
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ProductDetail {

    public ProductDetail() {
    }
}
