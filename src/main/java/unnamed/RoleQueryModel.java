/*
 * Holds the search results and exposes them as two delegate adapters, the rows and then a blank
 * page. Rows are built in code as a vertical pair of text views, and references to them are kept
 * in the row's tag, so binding needs no view lookups. A tap calls the bind action given to
 * setBindAction; before one is set, taps do nothing. setRoles replaces the results, redraws them
 * and shows the blank page only for an empty list. showResult passes a bind answer to the result
 * action, and showError passes errors to the error reporter when one exists.
 */
package unnamed;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.android.vlayout.DelegateAdapter;
import com.alibaba.android.vlayout.LayoutHelper;
import com.alibaba.android.vlayout.layout.LinearLayoutHelper;

import java.util.ArrayList;
import java.util.List;

import rx.functions.Action1;

/**
 * The role search results of the bind screen: one row per role found (tapping it asks to bind
 * it), a blank page when nothing was found. Bind results go to the result action, errors to the
 * error reporter.
 */
public class RoleQueryModel {

    private final ErrorReporter errorReporter;
    private final Action1<BindRoleResult> resultAction;
    private final List<GameRole> roles = new ArrayList<>();
    /**
     * One blank page for the model's whole life; setRoles only toggles whether it is shown.
     */
    private final BlankPage blankPage = new BlankPage(new BlankPage.Info(0, "未查询到对应的角色信息"));
    /**
     * Null until setBindAction; RoleQueryPresenter sets it in its constructor.
     */
    private Action1<GameRole> bindAction;

    private final DelegateAdapter.Adapter<RecyclerView.ViewHolder> roleAdapter =
            new DelegateAdapter.Adapter<RecyclerView.ViewHolder>() {
                @Override
                public LayoutHelper onCreateLayoutHelper() {
                    return new LinearLayoutHelper();
                }

                @Override
                public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                    return new RecyclerView.ViewHolder(createRow(parent.getContext())) {
                    };
                }

                @Override
                public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                    final GameRole role = roles.get(position);
                    // The tag is the array createRow stored: index 0 is the name view and index 1
                    // the subtitle view, so every row must come from createRow.
                    TextView[] views = (TextView[]) holder.itemView.getTag();
                    views[0].setText(role.getDisplayName());
                    views[1].setText(role.subtitle);
                    // The listener is replaced on every bind so a recycled row taps through to the
                    // role it now shows; the final local captures that role.
                    holder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // bindAction is read at tap time, so an action set after the rows were
                            // bound still applies.
                            if (bindAction != null) {
                                bindAction.call(role);
                            }
                        }
                    });
                }

                @Override
                public int getItemCount() {
                    return roles.size();
                }
            };

    public RoleQueryModel(ErrorReporter errorReporter, Action1<BindRoleResult> resultAction) {
        this.errorReporter = errorReporter;
        this.resultAction = resultAction;
    }

    public List<DelegateAdapter.Adapter> getAdapters() {
        List<DelegateAdapter.Adapter> adapters = new ArrayList<>();
        adapters.add(roleAdapter);
        adapters.add(blankPage);
        return adapters;
    }

    /**
     * What a tapped row asks for: binding its role.
     */
    public void setBindAction(Action1<GameRole> bindAction) {
        this.bindAction = bindAction;
    }

    public void setRoles(List<GameRole> list) {
        roles.clear();
        if (list != null) {
            roles.addAll(list);
        }
        roleAdapter.notifyDataSetChanged();
        // Example: a search that returns nothing, or null data, shows the blank page; a single
        // result hides it.
        blankPage.setShown(roles.isEmpty());
    }

    public void showResult(BindRoleResult result) {
        // Calls the action without a check, so the constructor needs a non-null one; the result
        // itself may be null.
        resultAction.call(result);
    }

    public void showError(Throwable error) {
        if (errorReporter != null) {
            errorReporter.handleError(error);
        }
    }

    private static View createRow(Context context) {
        // 12dp converted to pixels for this display, used on all four sides.
        int padding = CommonUtils.dpToPx(context, 12);
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.VERTICAL);
        row.setPadding(padding, padding, padding, padding);
        // Full width, and a height that wraps the two lines of text.
        row.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        TextView nameView = new TextView(context);
        TextView subtitleView = new TextView(context);
        row.addView(nameView);
        row.addView(subtitleView);
        row.setTag(new TextView[]{nameView, subtitleView});
        return row;
    }
}
