package unnamed;

/**
 * A layout manager that can ask for the next page when its last item comes into view; the
 * thread detail turns this off and pages its comments through XRecyclerView instead.
 */
public interface LoadMoreLayoutManager {
    void setLoadMoreEnabled(boolean enabled);
}
