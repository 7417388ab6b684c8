/*
 * Shows a titled, horizontal list of recommended users and passes follow actions on to a
 * presenter. The presenter is stored through setPresenter and handed to each view holder when the
 * adapter creates it. It therefore has to be set before the list builds its first rows. Data
 * arrives in two ways: showUsers replaces the adapter's list, and updateUser triggers a payload
 * rebind that only redraws one row's follow button. release detaches the item decoration and stops
 * the presenter.
 */
package unnamed;

import android.graphics.Rect;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.netease.bluebox.R;
import com.netease.bluebox.data.User;

import java.util.List;

public class RecommendUserFragment extends ViewComponent implements UserRecommendContract.ContractView {

    RecyclerView recyclerView;
    RecyclerView.ItemDecoration decoration;
    TextView titleView;
    String titleText = "推荐用户";

    /**
     * Created along with the fragment, so it exists before initViews attaches it; it has no rows
     * until setUsers gives it a list.
     */
    RecommendUserAdapter adapter = new RecommendUserAdapter();

    /**
     * Assigned only in addListener. onCreateViewHolder reads it, so a holder keeps whatever value
     * the field had when that holder was created.
     */
    UserRecommendContract.Presenter presenter;

    @Override
    public void setPresenter(UserRecommendContract.Presenter presenture) {
        // Routes through addListener, which is the single place the presenter field is written.
        addListener((UserRecommendContract.Presenter) presenture);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.module_recommend;
    }

    @Override
    protected void initViews(View rootView) {
        titleView = (TextView) rootView.findViewById(R.id.title);
        titleView.setText(titleText);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext(), android.support.v7.widget.LinearLayoutManager.HORIZONTAL, false));
        decoration = new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                // The 12dp gap is converted to pixels on every call. Each item gets it on the
                // left, so neighbours sit 12dp apart and the first item is inset 12dp from the
                // start edge.
                int leftRight = CommonUtils.dpToPxDefault(12);
                // the last item also gets spacing on its right side
                if (parent.getChildAdapterPosition(view) != parent.getAdapter().getItemCount() - 1) {
                    outRect.set(leftRight, 0, 0, 0);
                } else {
                    outRect.set(leftRight, 0, leftRight, 0);
                }
            }
        };
        recyclerView.addItemDecoration(decoration);
        // Declares that adapter changes never change the RecyclerView's own size, so item updates
        // don't trigger a layout of the whole view.
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void release() {
        if (recyclerView != null) {
            // Removes the same decoration instance that initViews added. The null check covers
            // release being called before initViews.
            recyclerView.removeItemDecoration(decoration);
        }
        if (presenter != null) {
            presenter.stop();
        }
    }

    @Override
    public void showUsers(List<User> items) {
        adapter.setUsers(items);
    }

    @Override
    public void updateUser(User user) {
        adapter.updateUser(user);
    }

    @Override
    public void showError(Throwable e) {

    }

    public void addListener(UserRecommendContract.Presenter listener) {
        this.presenter = listener;
    }

    /**
     * Keeps a reference to the list passed to setUsers, not a copy. The presenter passes in its
     * own list, so in-place changes to a User are seen here.
     */
    public class RecommendUserAdapter extends RecyclerView.Adapter {

        List<User> users;

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View rootView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_recom_user, parent, false);
            // Each holder is handed the presenter the fragment holds at this moment, and its click
            // listener uses it later.
            return new RecommendUserViewHolder(rootView, presenter);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            Logger.debug("RecommendUserAdapter onBindViewHolder");
            ((RecommendUserViewHolder) holder).bind(users.get(position));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List payloads) {
            if (!CommonUtils.isListEmpty(payloads) && holder instanceof RecommendUserViewHolder) {
                ((RecommendUserViewHolder) holder).refreshFollowButton();
            } else {
                onBindViewHolder(holder, position);
            }
        }

        @Override
        public int getItemCount() {
            // Zero rows until setUsers has supplied a list.
            return users == null ? 0 : users.size();
        }

        public void setUsers(List<User> users) {
            this.users = users;
            notifyDataSetChanged();
        }
        public void updateUser(User user) {
            if (users != null) {
                // indexOf compares with User.equals. A result of -1 means the user is not in the
                // shown list, so nothing is refreshed.
                int index = users.indexOf(user);
                if (index >= 0) {
                    Logger.debug(Thread.currentThread().getName() + "index = " + index);
                    // Passing the user as a payload routes the rebind to the three-argument
                    // onBindViewHolder.
                    notifyItemChanged(index, user);
                }
            }

        }
    }
}
