/*
 * Names a tag by id and text; negative ids are reserved for the special entries below, and 0, the
 * default id, is the unknown one.
 */
package com.netease.bluebox.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Tag implements Serializable {

	@JsonProperty("id")       public Integer id = 0;         //tag id
	@JsonProperty("tag")      public String tag = "";        //tag name
	
	public static final int ID_TAG_ALLGAME = -1;
	public static final int ID_TAG_ALLTAG = -2;
	public static final int ID_TAG_NEWTAG = -3;
	public static final int ID_TAG_UNKNOWN = 0;
	
	/**
	 * Overloads rather than overrides equals, so collections still compare tags by identity; a
	 * null argument or a null tag on this instance throws NullPointerException.
	 */
	public boolean equals(Tag o) {
		boolean sameId = id == null ? o.id == null : id.equals(o.id);
		if(sameId && tag.equals(o.tag)) return true;
		else return false;
	}
}
