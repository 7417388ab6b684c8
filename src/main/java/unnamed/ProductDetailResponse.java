/*
 * Target type for BUY_GAME feed events, wrapping the product_detail object. productDetail starts
 * as an empty instance rather than null.
 */
package unnamed;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ProductDetailResponse {

    @JsonProperty("product_detail")
    public ProductDetail productDetail = new ProductDetail();
}
