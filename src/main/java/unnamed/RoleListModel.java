/*
 * Holds its own copy of the bound roles and exposes the list as vlayout delegate adapters.
 * getAdapters gives header, role cards, blank page and footer in that order, skipping absent ones.
 * setRoles replaces the copy, redraws the cards and shows the blank page only for an empty list.
 * refresh redraws without new data, because each card reads the current-role mark from the
 * account's RoleManager when it is bound. Errors and refused requests go to the error reporter
 * when one was given.
 */
package unnamed;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.alibaba.android.vlayout.DelegateAdapter;
import com.alibaba.android.vlayout.LayoutHelper;
import com.alibaba.android.vlayout.layout.LinearLayoutHelper;
import com.netease.bluebox.boxaccount.BindRoleInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The bound roles list of the role manager screen: an optional header section, one card per
 * role (made by the card provider; the current role marked), a blank page once an empty list has
 * loaded, and an optional footer section. Errors go to the error reporter.
 */
public class RoleListModel {

    private final ErrorReporter errorReporter;
    private final RoleCardProvider cardProvider;
    private final DelegateAdapter.Adapter header;
    private final DelegateAdapter.Adapter footer;
    private final BlankPage blankPage;
    /**
     * Filled only by setRoles, which copies the entries in, so later changes to the caller's list
     * don't appear until setRoles runs again.
     */
    private final List<BindRoleInfo> roles = new ArrayList<>();

    private final DelegateAdapter.Adapter<RecyclerView.ViewHolder> roleAdapter =
            new DelegateAdapter.Adapter<RecyclerView.ViewHolder>() {
                @Override
                public LayoutHelper onCreateLayoutHelper() {
                    return new LinearLayoutHelper();
                }

                @Override
                public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                    // Every row has one view type, and the card provider builds it; the holder is
                    // an empty anonymous subclass because RecyclerView.ViewHolder is abstract.
                    return new RecyclerView.ViewHolder(cardProvider.createCard(parent)) {
                    };
                }

                @Override
                public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                    BindRoleInfo role = roles.get(position);
                    // Whether the role is current is asked of the account's RoleManager at bind
                    // time and not stored here, which is why refresh is enough after a switch.
                    cardProvider.bindCard(holder.itemView, role,
                            AccountLoginManager.getInstance().getRoleManager().isBound(role));
                }

                @Override
                public int getItemCount() {
                    return roles.size();
                }
            };

    /**
     * header and footer may be null; so may blankPageBuilder, then an empty list shows nothing.
     */
    public RoleListModel(ErrorReporter errorReporter, RoleCardProvider cardProvider,
                         DelegateAdapter.Adapter header, DelegateAdapter.Adapter footer,
                         BlankPageBuilder blankPageBuilder) {
        this.errorReporter = errorReporter;
        this.cardProvider = cardProvider;
        this.header = header;
        this.footer = footer;
        // The blank page is built once, here; a null builder leaves it null, and every later use
        // checks for that.
        this.blankPage = blankPageBuilder != null ? blankPageBuilder.build() : null;
    }

    /**
     * Builds a fresh list on each call, in display order. Example: with no header and no builder,
     * the list is the cards, then the footer.
     */
    public List<DelegateAdapter.Adapter> getAdapters() {
        List<DelegateAdapter.Adapter> adapters = new ArrayList<>();
        if (header != null) {
            adapters.add(header);
        }
        adapters.add(roleAdapter);
        if (blankPage != null) {
            adapters.add(blankPage);
        }
        if (footer != null) {
            adapters.add(footer);
        }
        return adapters;
    }

    public void setRoles(List<BindRoleInfo> list) {
        roles.clear();
        if (list != null) {
            roles.addAll(list);
        }
        // Notifies the whole list because the new content may differ at any position.
        roleAdapter.notifyDataSetChanged();
        if (blankPage != null) {
            // Null or empty input shows the blank page; any role hides it.
            blankPage.setShown(roles.isEmpty());
        }
    }

    /**
     * Redraws the cards, e.g. after the current role changed.
     */
    public void refresh() {
        roleAdapter.notifyDataSetChanged();
    }

    /**
     * Dropped silently when no error reporter was given.
     */
    public void showError(Throwable error) {
        if (errorReporter != null) {
            errorReporter.handleError(error);
        }
    }

    /**
     * A refused request: the server's code and message.
     */
    public void showRefused(int code, String message) {
        if (errorReporter != null) {
            errorReporter.onCodeMessage(code, message);
        }
    }
}
