/*
 * Describes a downloadable expansion package, read from JSON either by Jackson through the
 * annotated members or by hand through fromJson, and written back with toJSON. toJSON and fromJson
 * never touch downloadId or localUri. isExist decides whether the record names a real download.
 */
package com.netease.bluebox.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.StringHelper;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Expansion implements Serializable{


	/**
	 * id in downloadmanager
	 */
	public long downloadId = -1;
	
	@JsonProperty("size")
	public Long size;
	
	@JsonProperty("md5")
	public String md5;
	
	@JsonProperty("mimetype")
	public String mimetype;
	
	@JsonProperty("url")
	public String url;

	@JsonProperty("cdn_url")
	public String url_cdn;
	
	@JsonProperty("version")
	public Integer version;
	
	@JsonProperty("name")
	public String name;
	public ArrayList<String> exname;

	/**
	 * обновление пути хранилища загружаются данные 更新下载数据的保存路径
	 */
	public String localUri;
	

	/**
	 * Jackson calls this for the origin_name property, so exname is built from that string by
	 * StringHelper.splitToList rather than read as a list.
	 */
	@JsonProperty("origin_name")
	public void setOriginName(String origin) {
			exname = StringHelper.splitToList(origin);
	}
	
	
	/**
	 * Size and version are put even when null, which makes org.json drop those keys; the string
	 * fields are written only when non-null, and mimetype and exname are never written.
	 */
	public JSONObject toJSON(){
		JSONObject json = new JSONObject();
		
		try {
			json.put("size", this.size);
			json.put("version", this.version);
			if(this.md5!=null)
				json.put("md5",this.md5);
			if(this.url!=null)
				json.put("url",this.url);
			if(this.name!=null)
				json.put("name",this.name);


			if(this.url_cdn!=null)
					json.put("cdn_url",this.url_cdn);

		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return json;
	}
	
	/**
	 * Returns null for null input or when a present size or version cannot be read as a number.
	 * Missing keys default to -1 for size and version and to empty strings otherwise, so size is
	 * never null here.
	 */
	public static Expansion fromJson(JSONObject jsonObject) {
		Expansion info = null;
		if (jsonObject != null) {
			info = new Expansion();
			try {
				info.size = jsonObject.has("size") ? jsonObject.getLong("size") : -1;
				info.version = jsonObject.has("version") ? jsonObject.getInt("version") : -1;
				info.md5 = jsonObject.has("md5") ? jsonObject.getString("md5") : "";
				info.mimetype = jsonObject.has("mimetype") ? jsonObject.getString("mimetype") : "";
				info.url = jsonObject.has("url") ? jsonObject.getString("url") : "";
				info.url_cdn = jsonObject.has("cdn_url") ? jsonObject.getString("cdn_url") : "";

				info.name = jsonObject.has("name") ? jsonObject.getString("name") : "";

				String temp_name = jsonObject.has("origin_name") ? jsonObject.getString("origin_name") : "";
					info.exname = StringHelper.splitToList(temp_name);

			} catch (JSONException e) {
				e.printStackTrace();
				info = null;
			}
		}
		return info;
	}

	public boolean isExist(){
		// Example: a record from fromJson with no size key has size -1 and is reported absent even
		// when it has a url.
		return url != null && !url.isEmpty() && size != null && size > 0;
	}
}
