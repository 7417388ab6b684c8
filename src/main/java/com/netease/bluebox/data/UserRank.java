/*
 * A Jackson-read row of a rank board: the user's id, name, images, place and rating, plus a
 * display-only divider flag.
 */
package com.netease.bluebox.data;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One user's place on a rank board; rank is zero-based.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class UserRank {
    /**
     * Read from uid, where UserBase reads id; the JSON nickname lands in nickName.
     */
    @JsonProperty("uid")        public int uid;
    @JsonProperty("nickname")   public String nickName;
    @JsonProperty("avatar")     public String avatar;
    @JsonProperty("background") public String background;
    @JsonProperty("rank")       public int rank;
    @JsonProperty("rating")     public int rating;

    /** Cleared on the board's last row. */
    @JsonIgnore
    public boolean isShowDivider = true;
}
