/*
 * Shows a friend list made of one FriendModel block followed by three FriendSection blocks, all
 * stacked in one list through a DelegateAdapter. onCreate builds the model, the presenter and the
 * sections, starts the presenter and registers an account listener; onCreateView then attaches the
 * shared layout manager and adapter to the swipe layout. The section adapters refresh on create,
 * after login success or logout, and on pull-to-refresh, while the presenter refreshes on resume
 * and whenever the page becomes visible to the user. The model and each section report back
 * through onEvent, which stops the refresh indicator.
 */
package com.netease.bluebox.chat;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alibaba.android.vlayout.VirtualLayoutManager;
import com.netease.bluebox.R;
import com.netease.bluebox.fragment.BaseFragment;
import com.netease.bluebox.view.XSwipeRefreshLayout;

import unnamed.ActivityErrorReporter;
import unnamed.ViewComponent;
import com.alibaba.android.vlayout.DelegateAdapter;
import unnamed.FriendModel;
import unnamed.FriendPresenter;
import unnamed.FriendSection;
import unnamed.FriendSectionAdapter;
import unnamed.FriendSectionHelper;
import unnamed.AccountLoginManager;
import unnamed.SessionManager;

public class FriendListFragment extends BaseFragment implements ViewComponent.OnEventListener {

    @Override
    public String getPageName() {
        return "FriendListFragment";
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // This runs when the pager makes this page visible, so switching to the tab reloads the
        // presenter; becoming hidden does nothing here.
        if (isVisibleToUser) {
            friendPresenter.refresh();
        }
        super.setUserVisibleHint(isVisibleToUser);
    }

    private VirtualLayoutManager layoutManager;
    private DelegateAdapter delegateAdapter;

    FriendModel friendModel;
    FriendPresenter friendPresenter;

    FriendSection sectionTwo;
    FriendSectionAdapter sectionTwoAdapter;
    FriendSectionHelper sectionTwoHelper;

    FriendSection sectionThree;
    FriendSectionAdapter sectionThreeAdapter;
    FriendSectionHelper sectionThreeHelper;

    FriendSection sectionFour;
    FriendSectionAdapter sectionFourAdapter;
    FriendSectionHelper sectionFourHelper;

    private AccountLoginManager.AccountListener dataChangeListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout manager and adapter are created here rather than in onCreateView, so they
        // survive a view recreation together with their sub-adapters.
        layoutManager = new VirtualLayoutManager(getActivity());
        delegateAdapter = new DelegateAdapter(layoutManager);

        friendModel = new FriendModel();
        friendPresenter = new FriendPresenter(friendModel);
        // The fragment listens to the model's events rather than the presenter's.
        friendModel.setEventListener(this);

        // Sub-adapters are added in display order: the model's block first, then sections 2, 3 and
        // 4.
        delegateAdapter.addAdapter(friendModel.getAdapter());
        friendPresenter.start();

        // Each section, its helper and its adapter are all built with the same number (2, 3 or 4).
        sectionTwo = new FriendSection(2, true);
        sectionTwoHelper = new FriendSectionHelper(2);
        sectionTwoAdapter = new FriendSectionAdapter(sectionTwo, sectionTwoHelper, 2);
        sectionTwo.setEventListener(this);
        delegateAdapter.addAdapter(sectionTwo.getAdapter());

        sectionThree = new FriendSection(3, false);
        sectionThreeHelper = new FriendSectionHelper(3);
        sectionThreeAdapter = new FriendSectionAdapter(sectionThree, sectionThreeHelper, 3);
        sectionThree.setEventListener(this);
        delegateAdapter.addAdapter(sectionThree.getAdapter());

        sectionFour = new FriendSection(4, false);
        sectionFourHelper = new FriendSectionHelper(4);
        sectionFourAdapter = new FriendSectionAdapter(sectionFour, sectionFourHelper, 4);
        sectionFour.setEventListener(this);
        delegateAdapter.addAdapter(sectionFour.getAdapter());

        sectionTwoAdapter.refresh();
        sectionThreeAdapter.refresh();
        sectionFourAdapter.refresh();

        // Both login success and logout rerun all three section refreshes, so the sections reload
        // whenever the account state changes.
        dataChangeListener = new AccountLoginManager.AccountListenerAdapter() {
            @Override
            public void onSuccess() {
                sectionTwoAdapter.refresh();
                sectionThreeAdapter.refresh();
                sectionFourAdapter.refresh();
            }

            @Override
            public void onLogout() {
                sectionTwoAdapter.refresh();
                sectionThreeAdapter.refresh();
                sectionFourAdapter.refresh();
            }
        };
        // The removeListener call in onDestroy is the counterpart to this call; keep the two
        // together if either one moves.
        AccountLoginManager.getInstance().addListener(dataChangeListener);
        SessionManager.getInstance().prepare();

    }

    @Override
    public void onResume() {
        super.onResume();
        friendPresenter.refresh();
    }

    private XSwipeRefreshLayout swipeRefreshLayout;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.layout_swipe_list, container, false);
        swipeRefreshLayout = (XSwipeRefreshLayout) v.findViewById(R.id.swipe);
        swipeRefreshLayout.setLayoutManager(layoutManager);
        swipeRefreshLayout.setAdapter(delegateAdapter);
        // Bottom loading is switched off, so only the top pull refreshes, and that pull reloads
        // the sections but not the presenter.
        swipeRefreshLayout.setBottomRefreshable(false);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                sectionTwoAdapter.refresh();
                sectionThreeAdapter.refresh();
                sectionFourAdapter.refresh();
            }
        });
        return v;
    }

    @Override
    public void onDestroy() {
        // The section adapters and the presenter are destroyed and the account listener is removed
        // before super.onDestroy runs.
        sectionTwoAdapter.destroy();
        sectionThreeAdapter.destroy();
        sectionFourAdapter.destroy();

        friendPresenter.destroy();
        AccountLoginManager.getInstance().removeListener(dataChangeListener);

        super.onDestroy();
    }

    @Override
    public void onEvent(int event, Object object, Object extra) {
        // Events 0 and 2 both stop the spinner and keep bottom refresh off; only event 0 also
        // reports an error, and only when extra is a Throwable. Any other event code is ignored.
        switch (event) {
            case 0:
                swipeRefreshLayout.setBottomRefreshable(false);
                swipeRefreshLayout.setRefreshing(false);
                if (extra instanceof Throwable) {
                    new ActivityErrorReporter(getActivity(), false).handleError((Throwable) extra);
                }
                break;
            case 2:
                swipeRefreshLayout.setBottomRefreshable(false);
                swipeRefreshLayout.setRefreshing(false);
                break;
            default:
                break;
        }
    }
}
