package unnamed;

/**
 * The footer of a section that holds a single row (such as the empty-comments placeholder); it
 * lays the row out as LoadMoreFooterImpl does.
 */
public class SingleItemFooter extends LoadMoreFooterImpl {
}
