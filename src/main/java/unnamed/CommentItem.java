/*
 * Plain data holder for a listed item, with title, subtitle, URL, summary, sort order, type,
 * timestamp and selection flags, exposed through the ItemInfo accessors.
 */
package unnamed;

public class CommentItem extends BaseItem implements ItemInfo {
    /**
     * Values for type; the constructor sets TYPE_DEFAULT.
     */
    public static int TYPE_DEFAULT = 0;
    public static int TYPE_IMAGE = 1;
    public static int TYPE_VIDEO = 2;
    public String title;
    public String subtitle;
    public String url;
    public String tag;
    public String summary;
    public int sortOrder;
    public int type;
    public Long timestamp;
    public boolean selected;
    public boolean enabled;

    public CommentItem() {
        // A subclass that implements Initializable gets init() before enabled and type are set, so
        // any values init gives those two fields are overwritten.
        if (this instanceof Initializable)
            ((Initializable) this).init();
        this.enabled = true;
        this.type = TYPE_DEFAULT;
    }

    public boolean needsUpdate(CommentItem commentItem) {
        // True when the other item sorts higher or has a different title; for example, sort order
        // 3 against 5 gives true whatever the titles. This item's title must be non-null.
        return getSortOrder() < commentItem.getSortOrder() ||
                !getTitle().equals(commentItem.getTitle());
    }

    @Override
    public Long getTimestamp() {
        return timestamp;
    }

    @Override
    public int getSortOrder() {
        return sortOrder;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public String getSummary() {
        return summary;
    }

    @Override
    public String getSubtitle() {
        return subtitle;
    }

    @Override
    public String getUrl() {
        return url;
    }

    @Override
    public boolean getSelected() {
        return selected;
    }

    @Override
    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }

    @Override
    public void setTitle(String title) {
        this.title = title;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    @Override
    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public void setSummary(String summary) {
        this.summary = summary;
    }

    @Override
    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    @Override
    public void setTimestamp(Long timestamp) {
        this.timestamp = timestamp;
    }

}
