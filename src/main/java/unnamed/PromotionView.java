/*
 * Shows promotions as a paged banner with an indicator and advances it on a timer. The presenter
 * fills it through showPromotions, which hands the items and pager to the adapter and then
 * notifies listeners. The auto-scroll subscription starts when views are created and is held until
 * release unsubscribes it.
 */
package unnamed;

import android.support.v4.view.ViewPager;
import android.view.View;

import com.netease.bluebox.R;
import com.netease.bluebox.adapter.PromotionAdapter;
import com.netease.bluebox.view.ViewPagerIndicator;

import java.util.List;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

public class PromotionView extends ViewComponent implements PromotionContract.ContractView {
    ViewPager bannerPager;
    ViewPagerIndicator indicator;
    PromotionAdapter adapter;
    PromotionContract.Presenter presenter;
    private Subscription autoScrollSubscription;
    private boolean autoScroll = true;
    private String source;

    @Override
    public void setPresenter(PromotionContract.Presenter presenter) {
        // Only stores the presenter, through addListener.
        addListener((PromotionContract.Presenter) presenter);
    }

    public PromotionView(String source) {
        this.source = source;
        // The adapter exists before any views, so initViews can attach it and hasPromotions can be
        // asked before layout.
        adapter = new PromotionAdapter(source);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.item_promotion;
    }

    @Override
    protected void initViews(View view) {
        bannerPager = (ViewPager) view.findViewById(R.id.item_promotion_banner);
        indicator = (ViewPagerIndicator) view.findViewById(R.id.item_promotion_indicator);
        bannerPager.setAdapter(adapter);
        indicator.setViewPager(bannerPager);
        // Started only after bannerPager is assigned, because each tick reads it.
        startAutoScroll();
    }

    @Override
    public void release() {
        if (autoScrollSubscription != null && !autoScrollSubscription.isUnsubscribed()) {
            autoScrollSubscription.unsubscribe();
        }
    }

    public boolean hasPromotions() {
        return adapter.getPageCount() > 0;
    }

    @Override
    public void showPromotions(List<PromotionInfo> promotions) {
        adapter.setItems(promotions, bannerPager);
        notifyListeners(0, null);
    }

    @Override
    public void showError(Throwable e) {

    }

    public void addListener(PromotionContract.Presenter listener) {
        presenter = listener;
    }

    private void startAutoScroll() {
        // Any earlier timer is cancelled first, so repeated calls never leave two timers running.
        if (autoScrollSubscription != null && !autoScrollSubscription.isUnsubscribed()) {
            autoScrollSubscription.unsubscribe();
        }

        if (autoScroll) {
            autoScrollSubscription = Ticker.getInstance().every(5)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Action1<Long>() {
                        @Override
                        public void call(Long aLong) {
                            advance(aLong);
                        }

                        public void advance(Long seconds) {
                            // Needs at least two pages; at the last page it jumps to 0 without
                            // animation, otherwise it animates one step, e.g. with 3 pages 0, 1,
                            // 2, then back to 0.
                            if (bannerPager != null && adapter.getCount() > 1) {
                                int pos = bannerPager.getCurrentItem();
                                if (pos == adapter.getCount()-1) {
                                    bannerPager.setCurrentItem(0, false);
                                } else {
                                    bannerPager.setCurrentItem(pos+1, true);
                                }
                            }
                        }
                    }, new Action1<Throwable>() {
                        @Override
                        public void call(Throwable throwable) {
                            handleError(throwable);
                        }

                        // Timer errors are swallowed, so a failure ends auto-scroll without any
                        // message.
                        public void handleError(Throwable throwable) {
                            // ignore
                        }
                    });
        }
    }
}
