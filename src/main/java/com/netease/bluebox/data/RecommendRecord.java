/*
 * Holds a recommendation record bound to JSON through getter and setter pairs, with five named
 * properties written in a fixed order. Any other key is kept in a map by the any-setter and
 * written back after the named properties by the any-getter, so reading and then writing keeps
 * unknown keys.
 */
package com.netease.bluebox.data;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.HashMap;
import java.util.Map;

@JsonPropertyOrder({
   "create_time",
   "id",
   "name",
   "rec_type",
   "stat"
})
public class RecommendRecord {

   @JsonProperty("create_time")
   private int createTime;
   @JsonProperty("id")
   private int id;
   @JsonProperty("name")
   private String name;
   @JsonProperty("rec_type")
   private String recType;
   @JsonProperty("stat")
   private int stat;
   // Ignored as a field so it is not written as a nested object; its entries are emitted flat
   // through getAdditionalProperties.
   @JsonIgnore
   private Map<String, Object> additionalProperties = new HashMap<String, Object>();

   @JsonProperty("create_time")
   public int getCreateTime() {
       return createTime;
   }

   @JsonProperty("create_time")
   public void setCreateTime(int createTime) {
       this.createTime = createTime;
   }

   @JsonProperty("id")
   public int getId() {
       return id;
   }

   @JsonProperty("id")
   public void setId(int id) {
       this.id = id;
   }

   @JsonProperty("name")
   public String getName() {
       return name;
   }

   @JsonProperty("name")
   public void setName(String name) {
       this.name = name;
   }

   @JsonProperty("rec_type")
   public String getRecType() {
       return recType;
   }

   @JsonProperty("rec_type")
   public void setRecType(String recType) {
       this.recType = recType;
   }

   @JsonProperty("stat")
   public int getStat() {
       return stat;
   }

   @JsonProperty("stat")
   public void setStat(int stat) {
       this.stat = stat;
   }

   // Returns the live map, so changes a caller makes show up in the next serialization.
   @JsonAnyGetter
   public Map<String, Object> getAdditionalProperties() {
       return this.additionalProperties;
   }

   // A repeated name replaces the earlier value.
   @JsonAnySetter
   public void setAdditionalProperty(String name, Object value) {
       this.additionalProperties.put(name, value);
   }

}
