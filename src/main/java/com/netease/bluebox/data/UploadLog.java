/*
 * Builds an upload log record as JSON: type and sub_type strings plus data and ext objects that
 * are free-form maps. Keys not declared here go through the any-getter and any-setter and appear
 * as top-level fields.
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
public class UploadLog {
	@JsonProperty("type")
	public String type;
	@JsonProperty("sub_type")
	public String childType;
	@JsonProperty("data")
	public Data data;
	@JsonProperty("ext")
	public Data ext;
	
	@JsonIgnore
	public Map<String, Object> additionalProperties = new HashMap<String, Object>();
	
	/**
	 * Both constructors create an empty data object, so data is written as an empty object by
	 * default, while ext stays null and is left out unless passed in.
	 */
	public UploadLog() {
		initData();
	}
	
	public UploadLog(String type, String childType, Data ext) {
		initData();
		this.type = type;
		this.childType = childType;
		this.ext = ext;
	}
	
	private void initData() {
		data = new Data();
	}
	
	/**
	 * Has no fixed fields; each entry put into it is written as a field of data or ext.
	 */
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

	}

	@JsonAnyGetter
	public Map<String, Object> getAdditionalProperties() {
		return this.additionalProperties;
	}

	@JsonAnySetter
	public void setAdditionalProperty(String name, Object value) {
		this.additionalProperties.put(name, value);
	}

}
