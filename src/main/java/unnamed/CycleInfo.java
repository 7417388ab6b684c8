/*
 * Jackson model holding a turning point and a list of integer lifespans; unknown JSON keys are
 * ignored, and the defaults are zero and an empty list.
 */
package unnamed;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;

@JsonIgnoreProperties(ignoreUnknown = true)
public class CycleInfo {

    @JsonProperty("turning_point")
    public int turningPoint = 0;

    /**
     * 寿命列表
     */
    @JsonProperty("lifespan")
    public ArrayList<Integer> lifespan = new ArrayList<>();
}
