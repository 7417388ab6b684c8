/*
 * Describes one page of a paged list result, which a caller reads to decide whether to fetch more.
 */
package unnamed;

import java.util.List;

/**
 * One page of a list answer: its items, the offset of the next page and whether it was the last.
 */
public interface PagedResponse<T> {

    boolean isFinish();

    List<T> getItems();

    /**
     * Null on the last page.
     */
    Integer getNextOffset();

    int getTotal();
}
