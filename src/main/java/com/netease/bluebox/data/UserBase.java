package com.netease.bluebox.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * The part of a user that every user record carries: what a mention (@user) and a list row need.
 * An id of -1 is a user not loaded.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class UserBase implements Serializable {
	private static final long serialVersionUID = 1L;

	@JsonProperty("id")                public int id = -1;                    //用户id
	@JsonProperty("nickname")          public String nickname;                //昵称
	@JsonProperty("gender")            public int gender;                     //性别
	@JsonProperty("intro")             public String intro;                   //简介
}
