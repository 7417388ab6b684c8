/*
 * Holds one page of search hits split into tags, groups, users and games, plus a meta cursor that
 * tells whether more pages exist.
 */
package com.netease.bluebox.data;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

import unnamed.ForumInfo;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class SearchResult {
	
	@JsonProperty("tags")        public List<Tag>                    tags  = new ArrayList<Tag>();
	@JsonProperty("groups")      public List<ForumInfo>             teams  = new ArrayList<ForumInfo>();
	@JsonProperty("users")       public List<User>                   users = new ArrayList<User>();
	@JsonProperty("games")       public List<Game>                   games = new ArrayList<Game>();
	/**
	 * Starts with a meta whose next is null, so a freshly built instance already reports isFinish
	 * as true.
	 */
	@JsonProperty("meta")        public SearchMeta                   meta  = new SearchMeta();
	/**
	 * Boxed so an absent value stays null and is left out when written.
	 */
	@JsonProperty("found")       public Boolean                      found;
	
	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class SearchMeta {
		@JsonProperty("next")      public SearchCursor          next;
	}
	
	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class SearchCursor {
		/**
		 * Primitive, so a cursor without an offset reads as 0.
		 */
		@JsonProperty("offset")     public int                  offset;
	}

	/**
	 * True once the server sends no "next" cursor or no "meta" at all.
	 */
	@JsonIgnore
	public boolean isFinish() {
		return meta == null || meta.next == null;
	}
}
