// Stand-in for the NetEase IM SDK (nimlib): an attachment that is a local file. With no file
// server in process, the file stays where it is and no thumbnail is made.
package com.netease.nimlib.sdk.msg.attachment;

import org.json.JSONException;
import org.json.JSONObject;

public class FileAttachment implements MsgAttachment {
    protected String path;
    protected String thumbPath;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getThumbPath() {
        return thumbPath;
    }

    @Override
    public String toJson(boolean send) {
        JSONObject json = new JSONObject();
        try {
            json.put("path", path);
            json.put("thumbPath", thumbPath);
        } catch (JSONException e) {
            return null;
        }
        return json.toString();
    }
}
