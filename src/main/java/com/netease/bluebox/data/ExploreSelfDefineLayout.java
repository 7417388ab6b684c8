/*
 * Holds the list of strings under the JSON key explore; the field starts as an empty list, so it
 * stays non-null when the key is missing.
 */
package com.netease.bluebox.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Пользовательская раскладка страницы explore
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ExploreSelfDefineLayout implements Serializable{

	@JsonProperty("explore")
	public List<String> explore = new ArrayList<String>();
}
