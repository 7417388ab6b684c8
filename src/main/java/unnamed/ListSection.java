/*
 * Base for one section of a vlayout page that a list presenter fills; subclasses supply the row
 * adapter and how items are put into it. getAdapter hands the DelegateAdapter the header, card and
 * rows adapters in that order. After each successful load, updateHeader decides visibility from
 * the row count, and then the listener is told of the result.
 */
package unnamed;

import com.alibaba.android.vlayout.DelegateAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A list section of a user's page (CommentList, PostsSection): its header, an optional shortcut
 * card and the rows. The header shows only while there is something under it. Events to the
 * listener: 0 when a load ends with the items, 2 when it fails.
 */
public abstract class ListSection<T> implements ListContract.ContractView<T> {

    private final ErrorReporter errorReporter;
    private final SectionHeader header;
    private final ShortcutCard shortcutCard;
    private ViewComponent.OnEventListener listener;

    protected ListSection(ErrorReporter errorReporter, SectionHeader header, ShortcutCard shortcutCard) {
        this.errorReporter = errorReporter;
        this.header = header;
        this.shortcutCard = shortcutCard;
    }

    /**
     * The adapter of the rows.
     */
    protected abstract DelegateAdapter.Adapter rows();

    /**
     * Puts the loaded items in the rows.
     */
    protected abstract void setItems(List<T> items);

    public void setEventListener(ViewComponent.OnEventListener listener) {
        this.listener = listener;
    }

    /**
     * Builds a fresh list on each call. A null header or card is left out, so the list holds one
     * to three adapters, with the rows always last.
     */
    public List<DelegateAdapter.Adapter> getAdapter() {
        List<DelegateAdapter.Adapter> adapters = new ArrayList<>();
        if (header != null) {
            adapters.add(header.getAdapter());
        }
        if (shortcutCard != null) {
            adapters.add(shortcutCard.getAdapter());
        }
        adapters.add(rows());
        return adapters;
    }

    @Override
    public void setPresenter(ListContract.Presenter<T> presenter) {
    }

    @Override
    public void showLoading() {
    }

    @Override
    public void showList(List<T> items) {
        // The rows must be filled first, because updateHeader reads their item count.
        setItems(items);
        updateHeader();
        fireEvent(0, items);
    }

    @Override
    public void showError(Throwable e) {
        // The reporter is optional; the listener is told about the failure either way.
        if (errorReporter != null) {
            errorReporter.handleError(e);
        }
        fireEvent(2, e);
    }

    protected void updateHeader() {
        // The card learns first whether the rows are empty, because the header then asks whether
        // the card is shown. Example: no rows and a hidden card hide the header, while no rows and
        // a shown card keep it.
        boolean empty = rows().getItemCount() == 0;
        if (shortcutCard != null) {
            shortcutCard.setSectionEmpty(empty);
        }
        if (header != null) {
            header.setShown(!empty || (shortcutCard != null && shortcutCard.isShown()));
        }
    }

    /**
     * Passes this section as the source, so one listener can serve several sections.
     */
    private void fireEvent(int event, Object data) {
        if (listener != null) {
            listener.onEvent(event, this, data);
        }
    }
}
