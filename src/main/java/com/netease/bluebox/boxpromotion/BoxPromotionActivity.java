package com.netease.bluebox.boxpromotion;

import android.os.Bundle;
import android.view.View;

import com.alibaba.android.vlayout.VirtualLayoutManager;
import com.netease.bluebox.R;
import com.netease.bluebox.activity.WebActivity;
import com.netease.bluebox.view.XRecyclerView;
import com.netease.ypw.android.business.activity.BaseActivity;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.android.vlayout.DelegateAdapter;
import unnamed.HomeCardsPresenter;
import unnamed.ItemActionListener;
import unnamed.PromotionAdapterBase;
import unnamed.PromotionContract;
import unnamed.PromotionItem;
import unnamed.PromotionListAdapter;
import unnamed.PromotionModel;
import unnamed.PromotionPresenter;
import unnamed.PromotionRouter;

public class BoxPromotionActivity extends BaseActivity implements PromotionContract.View {

    private XRecyclerView recyclerView;

    private VirtualLayoutManager layoutManager;

    private DelegateAdapter adapter;

    private PromotionAdapterBase promotionAdapter;

    private List<PromotionItem> promotions;

    private PromotionModel model;

    private HomeCardsPresenter controller;

    @Override
    public void setPresenter(PromotionPresenter presenter) {
        attachPresenter((PromotionContract.Presenter) presenter);
    }

    public void attachPresenter(PromotionContract.Presenter presenter) {

    }

    @Override
    public String getScreenName() {
        return "GamePromotionActivity";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        promotions = new ArrayList<>();
        layoutManager = new VirtualLayoutManager(this);
        adapter = new DelegateAdapter(layoutManager);
        model = new PromotionModel();
        controller = new HomeCardsPresenter(this, model, "box_act");
        // Subscribing happens before setContentView and before recyclerView is assigned, so the
        // presenter must not deliver onLoadComplete synchronously or recyclerView will be null.
        controller.subscribe();
        promotionAdapter = new PromotionListAdapter(new ItemActionListener<PromotionItem>() {
            @Override
            public void onItemAction(View view, PromotionItem promotionItem, final Object... args) {
                // type 1 不跳转，2 打开网页，3 通过路由跳转
                if(promotionItem == null || promotionItem.type == 1){
                    return;
                }
                if(promotionItem.type == 2){
                    // The image URL is used only as the share image and falls back to "" when
                    // there is no image; target is dereferenced without a check for types 2 and 3.
                    String url = promotionItem.image != null ? promotionItem.image.getUrl() : "";
                    WebActivity.startWeb(BoxPromotionActivity.this, promotionItem.target.url, false, promotionItem.title,
                            promotionItem.shareTitle, promotionItem.shareDesc, promotionItem.shareUrl, url, promotionItem.extra,
                            promotionItem.source, promotionItem.flags);
                }else if(promotionItem.type == 3){
                    PromotionRouter.getInstance().build(promotionItem.target.url).navigate(BoxPromotionActivity.this);
                }
            }
        });
        adapter.addAdapter(promotionAdapter);
        setContentView(R.layout.activity_box_promotion);
        findViewById(R.id.back_icon).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        recyclerView = (XRecyclerView) findViewById(R.id.recyclerview);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        recyclerView.setOnBottomRefreshListener(new XRecyclerView.OnBottomRefreshListener() {
            @Override
            public void onBottomRefresh() {
                // Each bottom refresh asks the presenter for the next page; results are appended
                // in showPromotions.
                controller.loadData();
            }
        });
    }

    @Override
    public void showPromotions(List<PromotionItem> items) {
        // Items are appended rather than replaced, so the list grows page by page and the whole
        // list is handed to the adapter again each time.
        promotions.addAll(items);
        promotionAdapter.setData(promotions);
    }

    @Override
    public void onLoadComplete() {
        // Turning off bottom refresh stops further page requests once the presenter reports that
        // loading has finished.
        recyclerView.setBottomRefreshable(false);
    }

    @Override
    public void showError(Throwable throwable) {
    }
}
