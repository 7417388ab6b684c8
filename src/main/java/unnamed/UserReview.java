/*
 * Jackson maps this feed item from JSON, skipping unknown fields when reading and leaving out null
 * fields when writing; only the id is bound.
 */
package unnamed;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A user's review as a feed item (UnknowData type 6); it is told apart by its id.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class UserReview {
    @JsonProperty("id") public int id;
}
