/*
 * Builds a tab page whose RecyclerView, laid out by vlayout, shows one item inflated by the
 * friends presenter above a three-column grid of menu tiles. Events from the friends presenter
 * drive when the community presenter refreshes. Each refresh goes through a single five-second
 * timer that is cancelled while the page is hidden or destroyed and restarted when it is shown
 * again. The online friends screen is opened for a result, and a valid count it returns is fed
 * back into the friends presenter.
 */
package com.netease.bluebox.auxiliary;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.alibaba.android.vlayout.VirtualLayoutManager;
import com.netease.bluebox.R;
import com.netease.bluebox.activity.WebActivity;
import com.netease.bluebox.fragment.BaseTopFragment;
import com.netease.bluebox.gamefriend.OnlineFriendsActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

import unnamed.AccountManager;
import unnamed.ViewComponent;
import unnamed.AuxiliaryDataSource;
import com.alibaba.android.vlayout.DelegateAdapter;
import unnamed.CommunityPresenter;
import unnamed.DialogHelper;
import unnamed.MenuHolder;
import unnamed.FriendsPresenter;
import com.alibaba.android.vlayout.layout.GridLayoutHelper;
import com.alibaba.android.vlayout.layout.LinearLayoutHelper;
import unnamed.ItemActionListener;
import com.alibaba.android.vlayout.LayoutHelper;
import unnamed.PromotionAdapterBase;
import unnamed.Router;
import unnamed.UriSpec;
import unnamed.FooterAdapter;

public class AuxiliaryFragment extends BaseTopFragment implements ViewComponent.OnEventListener {

    private RecyclerView recyclerView;
    private VirtualLayoutManager layoutManager;
    private DelegateAdapter adapter;

    /**
     * Used only as a constructor argument to the community presenter.
     */
    private AuxiliaryDataSource dataSource;

    /**
     * Holds at most one pending delayed refresh, because every place that starts or cancels a
     * timer first unsubscribes the previous one.
     */
    private Subscription timerSubscription;
    private FriendsPresenter friendsPresenter;
    private CommunityPresenter communityPresenter;
    private AuxiliaryDelegate auxiliaryDelegate;
    private EntranceDelegate entranceDelegate;

    @Override
    public String getPageName() {
        return "box_auxiliary";

    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // The layout manager and adapter are built here, before any view exists, so that
        // onCreateView can attach them and a recreated view reuses the same adapter and its
        // delegates.
        layoutManager = new VirtualLayoutManager(getContext());
        adapter = new DelegateAdapter(layoutManager);
        dataSource = new AuxiliaryDataSource();
        friendsPresenter = new FriendsPresenter();
        // Registering the fragment as a listener routes the friends presenter's events into
        // onEvent.
        friendsPresenter.addListener(this);

        // The community presenter shares the friends presenter and the data source; it is started
        // once here and only resumed afterwards in onHiddenChanged.
        communityPresenter = new CommunityPresenter(friendsPresenter, dataSource, "community");
        communityPresenter.start();
        // The friends presenter is also the ViewComponent that inflates the single top item of the
        // list.
        auxiliaryDelegate = new AuxiliaryDelegate(friendsPresenter);

        // Each menu item carries a title, an icon and a key, and the entrance delegate's click
        // listener uses the key to choose between a web page, a route or a placeholder dialog.
        List<MenuHolder.MenuItem> items = new ArrayList<MenuHolder.MenuItem>();
        items.add(new MenuHolder.MenuItem("物品", R.drawable.icon_180_goods, "http://guide.example/static/B-Box/bbox-goods.html"));
        items.add(new MenuHolder.MenuItem("地图", R.drawable.icon_180_map, "http://guide.example/static/B-Box/bbox-map.html"));
        items.add(new MenuHolder.MenuItem("武器", R.drawable.icon_180_weapon, "http://guide.example/static/B-Box/bbox-weapon.html"));
        items.add(new MenuHolder.MenuItem("排行榜", R.drawable.icon_180_ranking, "http://guide.example/static/B-Box/bbox-rank.html"));
        UriSpec promotionUrlBuilder = new UriSpec().setAuthority("activity").addPathSegment("search_role");
        // The search entry has no http URL, so a click routes it through Router and
        // requires login, unlike the web guide entries.
        items.add(new MenuHolder.MenuItem("搜索", R.drawable.icon_180_search, promotionUrlBuilder.buildUri().toString()));
        items.add(new MenuHolder.MenuItem("进阶攻略", R.drawable.icon_180_strategy, "http://guide.example/static/B-Box/bbox-tutorial.html"));
        entranceDelegate = new EntranceDelegate();
        entranceDelegate.setItems(items);

        // The order of addAdapter calls sets the on-screen order: the friends item comes first and
        // the grid follows.
        adapter.addAdapter(auxiliaryDelegate);
        adapter.addAdapter(entranceDelegate);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_auxiliary, container, false);
        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerview);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        return view;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Hiding cancels the pending refresh so nothing reloads off screen; showing again
        // schedules a new delayed refresh and resumes the community presenter.
        if (hidden) {
            if (timerSubscription != null) {
                timerSubscription.unsubscribe();
            }
        } else {
            scheduleRefresh();
            communityPresenter.resume();
        }
    }

    @Override
    public Animation onCreateAnimation(int transit, final boolean enter, int nextAnim) {
        Animation anim;
        // A zero nextAnim means no custom transition, so the listener that fires the tab listener
        // is only attached when an animation resource is given.
        if (nextAnim != 0) {
            // The listener closes over enter, so only the entering animation fires the inherited
            // tab listener, at its start.
            anim = AnimationUtils.loadAnimation(getActivity(), nextAnim);
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    if (enter) {
                        tabListener.onEvent();
                    }
                }

                @Override
                public void onAnimationEnd(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
        } else {
            anim = super.onCreateAnimation(transit, enter, nextAnim);
        }
        return anim;
    }

    @Override
    public void onEvent(int type, Object sender, Object data) {

        // Events from any other sender are ignored. Type 2 cancels the timer and refreshes at
        // once, type 3 opens the online friends list, and every other type just restarts the 5
        // second timer, unless the fragment is already gone (a load still running at onDestroy).
        if (sender == friendsPresenter) {
            if (type == 2) {
                if (timerSubscription != null) {
                    timerSubscription.unsubscribe();
                }
                communityPresenter.refresh();
            } else if (type == 3) {
                Intent intent = new Intent(getContext(), OnlineFriendsActivity.class);
                // Request code 133 is matched again in onActivityResult to read back the online
                // count.
                startActivityForResult(intent, 133);
            } else if (isAdded()) {
                scheduleRefresh();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A resultCode of -1 is Activity.RESULT_OK. A missing extra falls back to -1 and is
        // dropped by the check below, while a count of 0 is still passed on.
        if (requestCode == 133 && resultCode == -1) {
            int count = data.getIntExtra("count", -1);
            if (count >= 0) {
                friendsPresenter.updateOnlineCount(count);
            }
        }
    }

    @Override
    public void onDestroy() {
        // The timer is cancelled before super.onDestroy so that its callback cannot refresh the
        // presenter after the fragment is gone.
        if (timerSubscription != null) {
            timerSubscription.unsubscribe();
        }
        super.onDestroy();
    }

    // Refreshes the community data after a 5 second delay.
    private void scheduleRefresh() {
        if (timerSubscription != null) {
            timerSubscription.unsubscribe();
        }
        // The timer emits once after 5000 ms and is observed on the main thread, so
        // communityPresenter.refresh runs on the UI thread.
        timerSubscription = Observable.timer(5000, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Long>() {
                    @Override
                    public void call(Long i) {
                        communityPresenter.refresh();
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {

                    }
                });
    }

    /**
     * Always contributes exactly one item whose view comes from the given ViewComponent;
     * onBindViewHolder does nothing because that view manages its own content.
     */
    public static class AuxiliaryDelegate extends DelegateAdapter.Adapter<FooterAdapter.FooterViewHolder> {

        /**
         * Provides the view for the single item through inflate(parent, false).
         */
        private ViewComponent viewFactory;
        LayoutHelper layoutHelper;

        public AuxiliaryDelegate(ViewComponent viewFactory) {
            this.viewFactory = viewFactory;
        }

        @Override
        public LayoutHelper onCreateLayoutHelper() {
            // Falls back to a LinearLayoutHelper lazily unless setLayoutHelper supplied another helper
            // first.
            if (layoutHelper == null) {
                layoutHelper = new LinearLayoutHelper();
            }
            return layoutHelper;
        }

        @Override
        public FooterAdapter.FooterViewHolder onCreateViewHolder(ViewGroup parent, int variety) {
            // False leaves the view unattached, because the RecyclerView adds the holder's view
            // itself.
            View view = viewFactory.inflate(parent, false);
            return new FooterAdapter.FooterViewHolder(view);
        }

        @Override
        public void onBindViewHolder(FooterAdapter.FooterViewHolder holder, int position) {

        }

        @Override
        public int getItemCount() {
            return 1;
        }

        /**
         * This has an effect only if it runs before onCreateLayoutHelper first creates the default
         * helper.
         */
        public void setLayoutHelper(LayoutHelper layoutHelper) {
            this.layoutHelper = layoutHelper;
        }
    }

    /**
     * Shows the menu items in a grid, using the items list that PromotionAdapterBase holds and
     * that setItems fills. Every holder shares the one click listener below.
     */
    public static class EntranceDelegate extends PromotionAdapterBase<MenuHolder, MenuHolder.MenuItem> {

        private LayoutHelper layoutHelper;
        /**
         * An empty key shows a coming-soon dialog. A key starting with "http" opens WebActivity
         * with the item title. Any other key is opened through Router only when logged in, and
         * otherwise a login dialog appears. That last branch casts the view's context to Activity,
         * so the grid must sit in an Activity context.
         */
        private ItemActionListener<MenuHolder.MenuItem> clickListener = new ItemActionListener<MenuHolder.MenuItem>() {
            @Override
            public void onItemAction(View view, MenuHolder.MenuItem target, Object... args) {
                if (TextUtils.isEmpty(target.key)) {
                    DialogHelper.showMessageDialog("敬请期待！", view.getContext());
                    return;
                }
                if (target.key.startsWith("http")) {
                    WebActivity.startWeb(view.getContext(), target.key, false, target.title);
                } else {
                    if (AccountManager.isLoggedIn()) {
                        Router.builder().setUrl(target.key).open(view.getContext());
                    } else {
                        DialogHelper.showLoginRequiredDialog((Activity) view.getContext());
                    }
                }
            }
        };

        @Override
        public LayoutHelper onCreateLayoutHelper() {
            if (layoutHelper == null) {
                // Three columns with auto-expand off keep every tile at a third of the width. The
                // six items here fill two full rows, and a seventh would stay one column wide
                // instead of stretching across its row.
                GridLayoutHelper gridLayoutHelper = new GridLayoutHelper(3);
                gridLayoutHelper.setAutoExpand(false);
                layoutHelper = gridLayoutHelper;
            }
            return layoutHelper;
        }

        @Override
        public MenuHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_info_entrance, parent, false);
            return new MenuHolder(view, clickListener);
        }

        @Override
        public void onBindViewHolder(MenuHolder holder, int position) {
            // Position indexes straight into items, so item count and binding both depend on the
            // list given to setItems.
            holder.bind(items.get(position));
        }
    }
}
