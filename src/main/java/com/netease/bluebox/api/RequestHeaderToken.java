/*
 * Holds client and session metadata that getBase64Value serializes with the shared ApiService
 * mapper and Base64-encodes into one string. The constructor fills in version, model and channel
 * from app helpers. copySession carries the token, device ids and group ids over from another
 * instance. Each encode stamps a fresh timestamp, so two calls give different strings.
 */
package com.netease.bluebox.api;

import android.util.Base64;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.netease.bluebox.AppContext;

import java.util.ArrayList;
import java.util.List;

import unnamed.CommonUtils;
import unnamed.DeviceInfo;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class RequestHeaderToken {
    @JsonProperty("version_code")
    public Integer versionCode = 0;

    @JsonProperty("version_name")
    public String strversionName = "Unknown";
    @JsonProperty("model")
    public String strModel = "Unknown";
    @JsonProperty("flavor")
    public String strFlavor = "";
    @JsonProperty("platform")
    public String platform = "android";
    @JsonProperty("token")
    public String strToken = "";
    @JsonProperty("devid")
    public String strDevId = "";
    @JsonProperty("new_devid")
    public String strNewDevId = "";
    @JsonProperty("client_id")
    public String strClientId = "YOUR_CLIENT_ID";

    @JsonProperty("mgroup_ids")
    public List<Integer> mGroupIds = new ArrayList<Integer>();

    @JsonProperty("timestamp")
    public Long timestamp = 0L;

    public void refreshVersion() {
        this.versionCode = CommonUtils.getVersionCode();
        this.strversionName = CommonUtils.getVersionName();
    }

    public RequestHeaderToken() {
        refreshVersion();

        this.strModel = DeviceInfo.getModel();
        this.strFlavor = AppContext.getInstance().getChannelName();
    }

    public void copySession(final RequestHeaderToken other) {
        this.strToken = other.strToken;
        this.strDevId = other.strDevId;
        this.strNewDevId = other.strNewDevId;
        // Assigns the same list object rather than a copy, so later changes to either instance's
        // list show in both.
        this.mGroupIds = other.mGroupIds;
    }

    @JsonIgnore
    public String getBase64Value() {
        // Set before serialization so the encoded JSON carries the time of this call in
        // milliseconds.
        this.timestamp = System.currentTimeMillis();

        // If writing the JSON fails, the literal "error" is what gets Base64-encoded and returned.
        String value = "error";
        try {
            value = ApiService.getInstance().mapper.writeValueAsString(this);
        } catch (Exception e) {
            e.printStackTrace();
        }

        byte[] temp = value.getBytes();
        // NO_WRAP keeps the result on one line with no newline characters.
        return Base64.encodeToString(temp, Base64.NO_WRAP);
    }
}
