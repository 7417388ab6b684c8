/*
 * An image reference that can be filled in two ways: Jackson maps the annotated fields and drops
 * null ones on output, while fromJson reads an org.json object. fromJson sets only url, width and
 * height, so id and size stay null on that path.
 */
package com.netease.bluebox.data;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

@JsonIgnoreProperties(ignoreUnknown=true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ImageFile implements Serializable {
    @JsonIgnore
    private static final long serialVersionUID = 1L;
    @JsonProperty("height")
    public int height;
    @JsonProperty("id")
    public Integer id;
    @JsonProperty("size")
    public Integer size;
    @JsonProperty("url")
    public String url;
    @JsonProperty("width")
    public int width;
    
    @JsonIgnore
	public String getUrl() {
		return url;
	}
    
    @JsonIgnore
	public static ImageFile fromJson(JSONObject jo) {
		ImageFile result = new ImageFile();
		try {
			if(!(jo.isNull("url"))){
				result.url = jo.getString("url");
			}
			if(!(jo.isNull("width"))){
				result.width = jo.getInt("width");
			}
			if(!(jo.isNull("height"))){
				result.height = jo.getInt("height");
			}
		}catch (JSONException e){
			e.printStackTrace();
		}
		
		return result;
	}
}
