/*
 * Models one configuration entry read and written by Jackson: a type string plus a "conf" object
 * with no fixed fields, whose keys are collected into a map on read and written back as fields of
 * "conf" by the any-getter.
 */
package com.netease.bluebox.data;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashMap;
import java.util.Map;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class OnlineConfig {
	@JsonProperty("conf_type") public String confType;
	@JsonProperty("conf") public Data data = new Data();
	
	@JsonInclude(JsonInclude.Include.NON_NULL)
	public static class Data {
		@JsonIgnore private Map<String, Object> additionalProperties = new HashMap<String, Object>();

	    @JsonAnyGetter
	    public Map<String, Object> getAdditionalProperties() {
	        return this.additionalProperties;
	    }

	    @JsonAnySetter
	    public void setAdditionalProperty(String name, Object value) {
	        this.additionalProperties.put(name, value);
	    }
	    
	    @JsonIgnore
	    public Object getAdditionalPropertie(String name) {
	        return this.additionalProperties.get(name);
	    } 
	}
}
