/*
 * Custom IM attachment for mtype "command", whose data holds a command string and an info string.
 * CustomAttachParser fills it in, and the inherited toJson writes it back out as
 * {"mtype":"command","data":{...}}.
 */
package com.netease.bluebox.im.CustomMessage;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class CommandAttachment extends CustomAttachment {

    @JsonProperty("data")
    public CommandData data;
    public CommandAttachment() {
        super("command");
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class CommandData implements Serializable{

        @JsonProperty("command")
        public String command;
        @JsonProperty("info")
        public String info;
    }
}
