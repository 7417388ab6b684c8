package unnamed;

/**
 * The fields of a stored like record: whose it is, the liked ids as comma-joined text, and extra
 * information.
 */
public interface RecordInfo {
    Integer getUserId();

    String getLikeIdsText();

    String getExtraInfo();

    void setLikeIdsText(String text);

    void setExtraInfo(String text);
}
