/*
 * Turns the raw JSON of an incoming custom IM message into the matching attachment subclass. The
 * "mtype" text picks the class, and the "data" subtree is converted into that class's data type
 * with the shared mapper from ApiService. The mtype strings here match the ones each subclass
 * passes to its super constructor, so JSON written by CustomAttachment.toJson parses back into the
 * same type.
 */
package com.netease.bluebox.im.CustomMessage;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.netease.bluebox.api.ApiService;
import com.netease.bluebox.domain.model.CommentInfo;
import com.netease.nimlib.sdk.msg.attachment.MsgAttachment;
import com.netease.nimlib.sdk.msg.attachment.MsgAttachmentParser;

import java.io.IOException;

import unnamed.Logger;

public class CustomAttachParser implements MsgAttachmentParser{

    @Override
    public MsgAttachment parse(String json) {


        CustomAttachment attachment = null;

        try {
            // Unlike toJson, this does not fall back to a new ObjectMapper, so the ApiService
            // mapper must be set before messages are parsed.
            ObjectMapper om = ApiService.getInstance().mapper;
            JsonNode node = om.readTree(json);
            // Both keys must be present and non-null; for example {"mtype":"comment"} with no
            // "data" yields null rather than an empty attachment.
            if (!node.hasNonNull("mtype") || !node.hasNonNull("data")) {
                return null;
            }

            String mtype = node.get("mtype").asText();
            // An mtype that matches no case leaves attachment null, so unknown message kinds are
            // returned as null.
            switch (mtype) {
                case "comment":
                    attachment = new CommentAttachment();
                    ((CommentAttachment)attachment).data = om.treeToValue(node.get("data"), CommentInfo.class);
                    break;
                case "comment_like":
                    // LikeData, FollowData and LifeExtend carry @JsonDeserialize, so treeToValue
                    // here runs their hand-written deserializers rather than plain bean binding.
                    attachment = new LikeAttachment();
                    ((LikeAttachment)attachment).data =
                            om.treeToValue(node.get("data"), LikeAttachment.LikeData.class);
                    break;
                case "user_follow":
                    attachment = new FollowAttachment();
                    ((FollowAttachment)attachment).data =
                            om.treeToValue(node.get("data"), FollowAttachment.FollowData.class);
                    break;
                case "life_extend":
                    attachment = new LifeExtendAttachment();
                    ((LifeExtendAttachment)attachment).data =
                            om.treeToValue(node.get("data"), LifeExtendAttachment.LifeExtend.class);
                    break;
                case "message":
                    attachment = new NoticeAttachment();
                    ((NoticeAttachment)attachment).data =
                            om.treeToValue(node.get("data"), NoticeAttachment.NoticeData.class);
                    break;
                case "command":
                    attachment = new CommandAttachment();
                    ((CommandAttachment)attachment).data =
                            om.treeToValue(node.get("data"), CommandAttachment.CommandData.class);
                default:
                    break;
            }
        } catch (IOException e) {
            e.printStackTrace();
            Logger.error("IM_TAG", "json parse exception", e);
        }

        return attachment;
    }
}
