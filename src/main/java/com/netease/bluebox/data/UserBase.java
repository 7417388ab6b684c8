/*
 * Jackson-mapped id, nickname, gender and intro. It is Serializable so that the RichEditInfo
 * drafts holding lists of it can be serialized.
 */
package com.netease.bluebox.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * The fields every user carries, also used alone for @-mentions in rich text.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class UserBase implements Serializable {

	/**
	 * Stays -1 when the JSON has no id, which marks the missing case.
	 */
	@JsonProperty("id")                public int id = -1;                    //用户id
	/**
	 * Under NON_NULL a null nickname or intro is left out when written, while the int fields are
	 * always written.
	 */
	@JsonProperty("nickname")          public String nickname;                //昵称
	@JsonProperty("gender")            public int gender;                     //性别
	@JsonProperty("intro")             public String intro;                   //签名
}
