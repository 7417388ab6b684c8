/*
 * Price data for a paid game, read by Jackson with unknown keys ignored; original_price stays -1
 * when absent.
 */
package com.netease.bluebox.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown=true)
public class GamePayExtendInfo implements Serializable {

    @JsonProperty("price")
    public int price = 0;
    @JsonProperty("original_price")
    public int originalPrice = -1;
}
