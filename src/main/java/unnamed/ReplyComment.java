/*
 * Jackson model for a comment sent in reply to a user id, with a static factory that fills both
 * fields in one call; unknown keys are ignored on read.
 */
package unnamed;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ReplyComment {

    @JsonProperty("comment")
    public String comment;

    @JsonProperty("reply_uid")
    public int replyUid;

    public static ReplyComment create(String comment, int replyUid) {
        ReplyComment replyComment = new ReplyComment();
        replyComment.comment = comment;
        replyComment.replyUid = replyUid;
        return replyComment;
    }
}
