/*
 * Jackson model of one thread as it appears in feeds; unknown keys are ignored and null fields are
 * omitted on write.
 */
package unnamed;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.netease.bluebox.data.ImageFile;
import com.netease.bluebox.data.User;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ThreadItem implements DataProvider {
    @JsonProperty("id")
    public int id;
    @JsonProperty("title")
    public String title;
    @JsonProperty("desc")
    public String description;
    @JsonProperty("source")
    public int source;
    @JsonProperty("user")
    public User user;
    @JsonProperty("created_at")
    public long createdAt;
    @JsonProperty("images")
    public List<ImageFile> images;
    @JsonProperty("type")
    public int type;
    @JsonProperty("browse_count")
    public int browseCount;
    @JsonProperty("comment_count")
    public int commentCount;
    /**
     * Remaining lifetime. FeedListPresenter lowers it by 10 per tick for type 1 threads and
     * replaces it with the value from the life lookup.
     */
    @JsonProperty("seconds")
    public long seconds;
    @JsonProperty("score")
    public int score;
    @JsonProperty("inc_count")
    public int incrementCount;

    /**
     * Returns the thread id, boxed as an Integer, as the provider's value.
     */
    @Override
    public Object getData() {
        return id;
    }
}
