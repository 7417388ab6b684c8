/*
 * One video entry read by Jackson with unknown keys ignored: id, url, preview image, size,
 * dimensions and play count come from their JSON keys, the mime type defaults to video/mp4, and
 * the play position starts at -1.
 */
package com.netease.bluebox.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown=true)
public class GameVideo implements Serializable {

    private static final long serialVersionUID = -4376033907550765154L;
    @JsonProperty("id")
    private int mId;
    public String uuid;
    @JsonProperty("url")
	public String mVideoUri;
    @JsonProperty("pre_image")
    public ImageFile mPreImage;
    public String mMime = "video/mp4";
    public int mCurrentPlayingPos = -1;
    @JsonProperty("size")
    public int mSize;
    @JsonProperty("width")
	public int mWidth;
    @JsonProperty("height")
	public int mHeight;
    @JsonProperty("play_count")
    public int mPlayCount;
    
    public int getId() {
    	return mId;
    }
    
}
