package unnamed;

/**
 * The footer of a section that sets nothing of its own: a LoadMoreFooterImpl with its defaults.
 */
public class DefaultLoadMoreFooter extends LoadMoreFooterImpl {
}
