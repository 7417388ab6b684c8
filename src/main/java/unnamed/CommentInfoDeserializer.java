/*
 * Builds a CommentInfo from a JSON object by reading the whole value as a tree and copying over
 * each known field that is present and non-null. Jackson calls deserialize, which only delegates
 * to parseComment. Nested users, replies, images, the replied-to comment and the extra block are
 * converted through the shared mapper of ApiService. Fields missing from the JSON keep the
 * defaults of a new CommentInfo.
 */
package unnamed;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.netease.bluebox.api.ApiService;
import com.netease.bluebox.data.ImageFile;
import com.netease.bluebox.data.User;
import com.netease.bluebox.domain.model.CommentInfo;

import java.io.IOException;
import java.util.ArrayList;

public class CommentInfoDeserializer extends JsonDeserializer<CommentInfo> {

    @Override
    public CommentInfo deserialize(com.fasterxml.jackson.core.JsonParser p, DeserializationContext ctxt)
            throws IOException, JsonProcessingException {
        return parseComment(p, ctxt);
    }

    public CommentInfo parseComment(com.fasterxml.jackson.core.JsonParser p, DeserializationContext ctxt)
            throws IOException, JsonProcessingException {
        // Reading the value as a tree lets each key be tested with hasNonNull, so an absent key or
        // a JSON null is skipped rather than overwriting the default.
        com.fasterxml.jackson.databind.JsonNode node = (com.fasterxml.jackson.databind.JsonNode) p.readValueAsTree();
        CommentInfo comment = null;
        // A null tree yields a null result rather than an empty CommentInfo.
        if (node == null) {
            return null;
        }
        comment = new CommentInfo();
        if (node.hasNonNull("id")) {
            // asInt also accepts numeric text; a value that cannot be read as a number becomes 0
            // rather than failing.
            comment.id = node.get("id").asInt();
        }
        if (node.hasNonNull("like")) {
            comment.likeCount = node.get("like").asInt();
        }
        if (node.hasNonNull("created_at")) {
            comment.publishTime = node.get("created_at").asLong();
        }
        if (node.hasNonNull("type")) {
            comment.type = node.get("type").asText();
        }
        if (node.hasNonNull("sub_type")) {
            comment.subType = node.get("sub_type").asText();
        }
        if (node.hasNonNull("user")) {
            com.fasterxml.jackson.databind.JsonNode userNode = node.get("user");
            comment.user = ApiService.getInstance().mapper.treeToValue(userNode, User.class);
        }
        if (node.hasNonNull("reply_count")) {
            comment.replyCount = node.get("reply_count").asInt();
        }
        if (node.hasNonNull("reply_user")) {
            com.fasterxml.jackson.databind.JsonNode userNode = node.get("reply_user");
            comment.replyUser = ApiService.getInstance().mapper.treeToValue(userNode, User.class);
        }
        if (node.hasNonNull("is_liked")) {
            comment.isLiked = node.get("is_liked").asBoolean();
        }
        if (node.hasNonNull("gid")) {
            comment.gid = node.get("gid").asInt();
        }
        if (node.hasNonNull("uid")) {
            comment.uid = node.get("uid").asInt();
        }
        // replies is read only when it is an array: any other value leaves the field untouched,
        // while an empty array yields an empty list.
        if (node.hasNonNull("replies") && node.get("replies").isArray()) {
            ArrayList<CommentInfo> list = new ArrayList<>();
            for (com.fasterxml.jackson.databind.JsonNode n : node.get("replies")) {
                list.add(ApiService.getInstance().mapper.treeToValue(n, CommentInfo.class));
            }
            comment.replies = list;
        }
        if (node.hasNonNull("content")) {
            comment.setContent(node.get("content").asText());
        }
        if (node.hasNonNull("images") && node.get("images").isArray()) {
            // A fresh list is created for each comment, so images from this node's array are never
            // appended to an earlier list.
            comment.images = new ArrayList<>();
            for (com.fasterxml.jackson.databind.JsonNode n : node.get("images")) {
                ImageFile image = ApiService.getInstance().mapper.treeToValue(n, ImageFile.class);
                comment.images.add(image);
            }
        }
        if (node.hasNonNull("version")) {
            comment.version = node.get("version").asInt();
        }
        if (node.hasNonNull("comment")) {
            // comment is a separate text field from content, and both are copied when present.
            comment.comment = node.get("comment").asText();
        }
        if (node.hasNonNull("reply_comment")) {
            com.fasterxml.jackson.databind.JsonNode commentNode = node.get("reply_comment");
            // reply_comment is converted as a CommentInfo in turn, so nesting goes as deep as the
            // JSON does.
            comment.replyComment = ApiService.getInstance().mapper.treeToValue(commentNode, CommentInfo.class);
        }
        if (node.hasNonNull("comment_type")) {
            // The JSON key comment_type is stored in messageType; type and sub_type were read into
            // their own fields above.
            comment.messageType = node.get("comment_type").asText();
        }
        if (node.hasNonNull("extra")) {
            com.fasterxml.jackson.databind.JsonNode extra = node.get("extra");
            // extra is mapped to the nested CommentInfo.Extra type through the same shared mapper.
            comment.extra = ApiService.getInstance().mapper.treeToValue(extra, CommentInfo.Extra.class);
        }
        return comment;
    }

}
