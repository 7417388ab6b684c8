/*
 * Accessors for a like record, whose likes and extra info are stored as text.
 */
package unnamed;

/**
 * The stored fields of a user's like record (UserLikeList).
 */
public interface RecordInfo {
    Integer getUserId();

    String getLikeIdsText();

    String getExtraInfo();

    void setLikeIdsText(String str);

    void setExtraInfo(String str);
}
