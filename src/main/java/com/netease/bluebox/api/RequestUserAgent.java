/*
 * Reads device identifiers at construction and turns them into a URL-encoded JSON string through
 * the shared ApiService mapper; despite the method name, no Base64 step happens. The string is
 * built on first use and reused afterwards.
 */
package com.netease.bluebox.api;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.net.URLEncoder;

import unnamed.CommonUtils;
import unnamed.DeviceInfo;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class RequestUserAgent {

    @JsonProperty("Model")
    public String strModel = "Unknown";
    @JsonProperty("ID")
    public String strId = "Unknown";
    @JsonProperty("Serial")
    public String strSerial = "Unknown";
    @JsonProperty("Android_id")
    public String strAndroidId = "Unknown";
    @JsonProperty("Manufacturer")
    public String strManufacturer = "Unknown";

    public RequestUserAgent() {
        this.strModel = DeviceInfo.getModel();
        this.strId = DeviceInfo.getBuildId();
        this.strAndroidId = DeviceInfo.getAndroidId();
        this.strSerial = DeviceInfo.getSerial();
        this.strManufacturer = DeviceInfo.getManufacturer();
    }

    private String cachedValue;

    @JsonIgnore
    public String getBase64Value() {
        // Once cachedValue holds a value, later calls skip serialization, so fields changed
        // afterwards do not appear in the result.
        if ( CommonUtils.isEmpty(cachedValue) ) {
            String value;
            try {
                // URLEncoder escapes braces, quotes and colons, for example {"Model":"X"} becomes
                // %7B%22Model%22%3A%22X%22%7D.
                value = URLEncoder.encode(ApiService.getInstance().mapper.writeValueAsString(this), "UTF-8");
            } catch (Exception e) {
                value = "error";
                e.printStackTrace();
            }
            cachedValue = value;
        }

        return cachedValue;
    }
}
