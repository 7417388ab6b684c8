/*
 * Gathers every JSON property into a map from property name to Feature. Jackson passes each
 * property to the any-setter and writes the map back out as top-level properties through the
 * any-getter.
 */
package com.netease.bluebox.data;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.HashMap;
import java.util.Map;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class FeatureList {
	
	@JsonIgnore
	private Map<String, Feature> additionalProperties = new HashMap<String, Feature>();
	
	@JsonAnyGetter
    public Map<String, Feature> getAdditionalProperties() {
        return this.additionalProperties;
    }
	
	@JsonAnySetter
    public void setAdditionalProperty(String name, Feature value) {
        // A repeated name replaces the earlier Feature.
        this.additionalProperties.put(name, value);
    }
	
	@JsonIgnore
	public Feature getFeature(String name) {
		// Returns null for a name that was never set.
		return this.additionalProperties.get(name);
	}

}
