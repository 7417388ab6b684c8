package unnamed;

/**
 * The stored fields of an installed-app record (CommentItem).
 */
public interface ItemInfo {
    Long getTimestamp();

    int getSortOrder();

    String getTitle();

    String getSummary();

    String getSubtitle();

    String getUrl();

    boolean getSelected();

    void setSortOrder(int sortOrder);

    void setTitle(String title);

    void setUrl(String url);

    void setSummary(String summary);

    void setSelected(boolean selected);

    void setTimestamp(Long timestamp);
}
