/*
 * Holds an Alipay order as a sorted map of whatever JSON properties arrive, and toString renders
 * it as key="value" pairs joined by &. Unknown JSON keys land in the map through the any-setter
 * and are written back out through the any-getter.
 */
package com.netease.yopay.domain.model;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.net.URLEncoder;
import java.util.Map;
import java.util.TreeMap;

import unnamed.PayInfo;

/**
 * The model object of order
 *
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AliPayInfo extends PayInfo {

    @JsonIgnore
    private Map<String, String> additionalProperties = new TreeMap<String, String>();

    /**
     * Jackson needs this no-arg constructor; it also marks this info as channel 2, which is how pay
     * recognises it.
     */
    public AliPayInfo() {
        super();
        payChannel = 2;
    }

    @JsonAnyGetter
    public Map<String, String> getAdditionalProperties() {
        return this.additionalProperties;
    }

    @JsonAnySetter
    public void setAdditionalProperty(String name, String value) {
        this.additionalProperties.put(name, value);
    }

    @JsonIgnore
    public Object getAdditionalProperties(String name) {
        return this.additionalProperties.get(name);
    }

    @Override
    public String toString() {
        StringBuilder payString = new StringBuilder();
        int index = 0;
        int size = additionalProperties.size();
        for (Map.Entry<String, String> entry : additionalProperties.entrySet()) {
            payString.append(entry.getKey());
            payString.append("=\"");
            // Only the sign value is URL-encoded as UTF-8, and the raw value is used if encoding
            // throws; for example, sign a+b becomes sign="a%2Bb".
            if (entry.getKey().equals("sign")) {
                try {
                    payString.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
                } catch (Exception e) {
                    payString.append(entry.getValue());
                }
            } else {
                payString.append(entry.getValue());
            }
            payString.append("\"");
            // The & goes between pairs only: keys a=1 and b=2 give a="1"&b="2", and an empty map
            // gives an empty string.
            if (index < (size - 1)) {
                payString.append("&");
            }
            index++;
        }
        return payString.toString();
    }
}
