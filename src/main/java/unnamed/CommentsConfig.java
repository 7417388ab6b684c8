package unnamed;

/**
 * How a short comment list shows its rows.
 */
public class CommentsConfig {

    /**
     * Lines of a comment's text shown before it is cut short.
     */
    public int maxLines = 3;
}
