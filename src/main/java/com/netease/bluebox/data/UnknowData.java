/*
 * Wraps a feed item whose integer type picks the class of its data payload. The nested
 * deserializer reads the item as a tree, reduces the type with getSimpleType to a key in
 * typeClasses, and decodes data as one object, a list or a ListResponse depending on the range of
 * the raw type. getObjectId and getUniqueId then read ids back out of the decoded payload.
 */
package com.netease.bluebox.data;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.netease.bluebox.api.ListResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.netease.bluebox.domain.model.CommentInfo;
import unnamed.ThreadItem;
import unnamed.ForumInfo;
import unnamed.ShareInfo;
import unnamed.UserReview;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class UnknowData {
	/**
	 * Maps simple type codes 1 to 6 to payload classes; it is static and mutable, so entries put
	 * here affect every later parse.
	 */
	public static Map<Integer, Class> typeClasses = new HashMap<Integer, Class>();
	
	static {
		typeClasses.put(1, User.class);
		typeClasses.put(3, ForumInfo.class);
		typeClasses.put(4, ThreadItem.class);
		typeClasses.put(2, CommentInfo.class);
		typeClasses.put(5, ShareInfo.class);
		typeClasses.put(6, UserReview.class);
	}
	
	
	@JsonProperty("type") public int type;
	@JsonProperty("data") public Object data;
	@JsonProperty("extra") public Extra extra;
	
	@JsonIgnore
	public long getUniqueId() {
		// Type goes in the high 32 bits and the object id in the low ones: type 5 with id 7 gives
		// 21474836487. An id of -1 sets all 64 bits, so the result is -1 whatever the type.
		return ((long)type) << 32 | ((long)getObjectId()); 
	}
	
	@JsonIgnore
	public long getObjectId() {
		// Stays -1 for types other than 5 and 6, list and paged types included, and when data is
		// null or of another class, since both exceptions are swallowed.
		long id = -1;
		switch (type) {
		case 5:
			try {
				id = ShareInfo.class.cast(data).shareId.intValue();
			} catch (ClassCastException | NullPointerException e) {
			}
			break;
		case 6:
			try {
				id = UserReview.class.cast(data).id;
			} catch (ClassCastException | NullPointerException e) {
			}
			break;
		default:
			break;
		}
		return id;
	}
	
	// plain types below 10000, list types in 10000..20000, paged list types above 20000
	@JsonIgnore
	public int getSimpleType() {
		if(type < 10000) {
			return type;
		}else if(type > 10000 && type < 20000){
			return type - 10000;
		}else if(type > 20000){
			return type -20000;
		}
		return type;
	}
	
	public static class UnknowDataDeserializer extends JsonDeserializer<UnknowData> {
		private ObjectMapper mapper;
		public UnknowDataDeserializer(ObjectMapper m) {
			mapper = m;
			if(mapper == null) {
				mapper = new ObjectMapper();
			}
		}

		@Override
		public UnknowData deserialize(JsonParser jp, DeserializationContext ctxt)
				throws IOException, JsonProcessingException {
			return parse(jp, ctxt);
		}

		@SuppressWarnings("rawtypes")
		public UnknowData parse(JsonParser jp, DeserializationContext ctxt) 
				throws IOException, JsonProcessingException {
			
			UnknowData unknowData = null;
			// Reading the whole object first lets type be known before data is decoded, whatever
			// order the keys arrive in.
			JsonNode node = jp.readValueAsTree();
			if(node != null) {
				unknowData = new UnknowData();
				if(node.hasNonNull("type")) {
					unknowData.type = node.get("type").asInt();
				}
				// A missing type stays 0, and a code absent from typeClasses skips data, leaving
				// it null while type and extra are still set.
				if(node.hasNonNull("data") && typeClasses.get(unknowData.getSimpleType()) != null) {
					// Branches test the raw type, so only 1 to 9999, 10001 to 19999 and 20001 to
					// 29999 can decode data; type 10002 becomes an ArrayList of CommentInfo and
					// 20003 a ListResponse of ForumInfo.
					if(unknowData.type < 10000) {
						unknowData.data = mapper.treeToValue(node.get("data"), typeClasses.get(unknowData.getSimpleType()));
					}else if((10000 < unknowData.type && unknowData.type < 20000)){
						JavaType tp = mapper.getTypeFactory().constructParametrizedType(ArrayList.class, List.class, typeClasses.get(unknowData.getSimpleType()));
						unknowData.data = mapper.<List<?>> readValue(mapper.treeAsTokens(node.get("data")), tp);
					}else if((20000 < unknowData.type && unknowData.type < 30000)){
						JavaType tp = mapper.getTypeFactory().constructParametrizedType(ListResponse.class, ListResponse.class, typeClasses.get(unknowData.getSimpleType()));
						unknowData.data = mapper.<ListResponse<?>> readValue(mapper.treeAsTokens(node.get("data")), tp);
					}
				}
				if(node.hasNonNull("extra")) {
					unknowData.extra = mapper.treeToValue(node.get("extra"), Extra.class);
				}
			}
			return unknowData;
		}

	}
	
}
