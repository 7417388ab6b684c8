package com.netease.ypw.android.business.data.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class RequestReportInfo {

    @JsonProperty("type")
    public String type;

    @JsonProperty("gid")
    public int id = 0;

    @JsonProperty("desc")
    public String desc;

    @JsonIgnore
    public static RequestReportInfo createThread(int tid, String desc) {
        RequestReportInfo info = new RequestReportInfo();
        info.type = "thread";
        info.id = tid;
        info.desc = desc;
        return info;
    }

    @JsonIgnore
    public static RequestReportInfo createUser(int uid, String desc) {
        RequestReportInfo info = new RequestReportInfo();
        info.type = "user";
        info.id = uid;
        info.desc = desc;
        return info;
    }

    @JsonIgnore
    public static RequestReportInfo createAlbum(int albumId, String desc) {
        RequestReportInfo info = new RequestReportInfo();
        info.type = "album";
        info.id = albumId;
        info.desc = desc;
        return info;
    }

}
