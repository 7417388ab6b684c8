/*
 * Jackson-bound life state of a thread, Serializable so it can be passed whole. getLeftLife turns
 * the server's seconds-left into a live countdown measured from when this object was built.
 */
package com.netease.bluebox.domain.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.netease.bluebox.data.User;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The life of a thread. lifeType 0: fixed total life; 1: counting down (life seconds left when
 * received); 2: immortal, ranked by score.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ThreadLifeInfo implements Serializable {

    @JsonProperty("life_type")       public int lifeType;
    @JsonProperty("life")            public int life;
    @JsonProperty("total_life")      public int totalLife;
    @JsonProperty("immortal_life")   public int immortalLife;
    @JsonProperty("score")           public int score;
    @JsonProperty("score_inc")       public int scoreInc;
    /**
     * Stays -1 when the json has no rank key, which keeps an unranked thread apart from rank 0.
     */
    @JsonProperty("rank")            public int rank = -1;
    @JsonProperty("exchange")        public int exchange;
    @JsonProperty("top_user_number") public int topUserNumber;
    /**
     * Starts empty, but an explicit json null sets it to null, which is why getTopUserListSize
     * checks for null.
     */
    @JsonProperty("top_users")       public List<User> topUserList = new ArrayList<>();

    /** When this was received, so the countdown can go on without new data. */
    @JsonIgnore private final long receivedAt = System.currentTimeMillis();

    /**
     * Seconds left now: life less the time since it was received, not below 0.
     */
    public long getLeftLife() {
        // Integer division drops part seconds: with life 60 received 2500 ms ago, this gives 60 -
        // 2 = 58; receivedAt is not transient, so Java deserialisation keeps the original receipt
        // time.
        long left = life - (System.currentTimeMillis() - receivedAt) / 1000;
        // Clamped so a countdown past its end reads 0, never a negative value.
        return left > 0 ? left : 0;
    }

    public int getTopUserListSize() {
        return topUserList == null ? 0 : topUserList.size();
    }
}
