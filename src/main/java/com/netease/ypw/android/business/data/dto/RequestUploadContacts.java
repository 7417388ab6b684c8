package com.netease.ypw.android.business.data.dto;

import android.text.TextUtils;
import android.util.Base64;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import unnamed.CommonUtils;

@JsonIgnoreProperties(ignoreUnknown = true)
public class RequestUploadContacts {

    @JsonProperty("devid")
    public String devId;

    @JsonIgnore
    public List<ContactUploadInfo> contacts;

    /**
     * Sent as "data": the contacts' JSON array text, Base64-encoded on one line with no newline
     * breaks.
     */
    @JsonProperty("data")
    public String getData() {
        // Null or empty contacts give null rather than an encoded empty array.
        if (CommonUtils.isListEmpty(contacts)) {
            return null;
        }
        // Each element is one contact object from toString, so two contacts give "[{...},{...}]".
        String json = "[" + TextUtils.join(",", contacts) + "]";
        return Base64.encodeToString(json.getBytes(), Base64.NO_WRAP);
    }


    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class ContactUploadInfo {
        @JsonIgnore
        public Long id;

        @JsonProperty("n")
        public String name;

        @JsonProperty("t")
        public List<String> phoneNumbers;

        /**
         * Builds the contact's JSON by hand with keys "n" and "t". Returns null when the name or
         * the number list is empty, so such contacts yield no object.
         */
        @JsonIgnore
        @Override
        public String toString() {
            if (!CommonUtils.isListEmpty(phoneNumbers) && !TextUtils.isEmpty(name)) {
                StringBuilder builder = new StringBuilder();
                builder.append("{\"n\":\"").append(escape(name)).append("\",\"t\":[");
                for (int i = 0; i < phoneNumbers.size(); i++) {
                    if (i != 0) {
                        builder.append(",");
                    }
                    // Numbers are written in list order, comma-separated with no trailing comma.
                    builder.append("\"" + escape(phoneNumbers.get(i)) + "\"");
                }
                builder.append("]}");
                return builder.toString();
            }
            return null;

        }

        // Escapes backslashes and quotes so the value stays a single JSON string
        private static String escape(String value) {
            if (value == null) {
                return null;
            }
            return value.replace("\\", "\\\\").replace("\"", "\\\"");
        }
    }

}
