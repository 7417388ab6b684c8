/*
 * Batches log entries with a meta block carrying the send time, stamped in milliseconds when the
 * UrsLog is created. Each entry holds an operation name plus any extra fields, which are written
 * flat beside it.
 */
package com.netease.bluebox.data;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class UrsLog { 
	@JsonProperty("logs")        public List<Log>                 logs    		= new ArrayList<Log>();
	@JsonProperty("meta")        protected UrsLogMeta             meta            = new UrsLogMeta();
	
	public UrsLog() {
		meta.sendTime = System.currentTimeMillis();//默认当前时间,可改	
	}
	
	/**
	 * Non-static, so each instance belongs to an enclosing UrsLog and is created through it.
	 */
	public class UrsLogMeta {
		@JsonProperty("sendtime")  public Long             sendTime;

		protected UrsLogMeta() {}
	}
	
	public static class Log {
		@JsonIgnore private Map<String, Object> additionalProperties = new HashMap<String, Object>();

		@JsonAnyGetter
		public Map<String, Object> getAdditionalProperties() {
			return this.additionalProperties;
		}

		@JsonAnySetter
		public void setAdditionalProperty(String name, Object value) {
			this.additionalProperties.put(name, value);
		}
		
    	/**
    	 * Declared, so "operation" is bound to this field rather than stored in the map.
    	 */
    	@JsonProperty("operation")   public String                  operation; 
	}
	
}
