/*
 * Holds a key, a value and a tag. equals needs the other object to be a CommentAttribute and
 * compares all three fields through UrlUtils.equalsNullSafe.
 */
package unnamed;

public class CommentAttribute {
    public String key;
    public Object value;
    public String tag;

    public CommentAttribute(String key, Object value, String tag) {
        this.key = key;
        this.value = value;
        this.tag = tag;
    }

    @Override
    public boolean equals(Object object) {
        return object != null && object instanceof CommentAttribute && UrlUtils.equalsNullSafe(key, ((CommentAttribute) object).key) && UrlUtils.equalsNullSafe(value, ((CommentAttribute) object).value) && UrlUtils.equalsNullSafe(tag, ((CommentAttribute) object).tag);
    }
}
