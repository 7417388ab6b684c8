/*
 * Feeds promotion banners to a ViewPager as image views and gives the effect of endless scrolling.
 * With more than one item it reports 200 times the real count, starts the pager in the middle and
 * maps each virtual position back to a real item by modulo. setItems must run before the pager
 * asks for pages, because instantiateItem reads the list directly. Tapping a banner opens a web
 * page or a routed URL, depending on the promotion type.
 */
package com.netease.bluebox.adapter;

import android.app.Activity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.view.SimpleDraweeView;
import com.netease.bluebox.activity.WebActivity;
import com.netease.bluebox.view.ViewPagerIndicator;

import java.util.List;

import unnamed.DrawableCache;
import unnamed.ImageHelper;
import unnamed.PromotionInfo;
import unnamed.Router;

public class PromotionAdapter extends PagerAdapter implements ViewPagerIndicator.PageCountProvider {

    List<PromotionInfo> items;
    String source;

    public PromotionAdapter(String source){
        this.source = source;
    }

    @Override
    public int getCount() {
        int count = 0;
        // With n > 1 items the virtual count is n*200. A single item gives 1 and no looping, and
        // an empty or null list gives 0.
        if((count = items == null ? 0 : items.size()) > 1){
            count *= 200;//为了无限循环
        }
        return count;
    }

    @Override
    public int getPageCount() {
        // Real item count, used by the page indicator and as the modulo base below.
        return items == null ? 0 : items.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        SimpleDraweeView simpleDraweeView = new SimpleDraweeView(container.getContext());
        GenericDraweeHierarchyBuilder builder = new GenericDraweeHierarchyBuilder(container.getContext().getResources());
        ImageHelper.tintImageView(simpleDraweeView);
        GenericDraweeHierarchy hierarchy = builder.setFadeDuration(300)
                .setPlaceholderImage(DrawableCache.getInstance().getBannerLoading(), ScalingUtils.ScaleType.CENTER_CROP)
                .setFailureImage(DrawableCache.getInstance().getBannerLoading(), ScalingUtils.ScaleType.CENTER_CROP)
                .build();
        simpleDraweeView.setHierarchy(hierarchy);

        int mPos = position;
        int realCount = getPageCount();

        // Example with 3 items: the pager starts at 300. Position 301 gives (301-300)%3 = 1, and
        // position 299 gives -1, which is corrected to 2.
        if(getCount() > 1) {
            // 处理负位移时取余为负的情况
            int toCentreStart = getPageCount() * 100;
            // 实际位移
            int realPos = (mPos - toCentreStart) % realCount;
            realPos = realPos < 0 ? realPos + realCount : realPos;
            mPos = realPos;
        }

        ImageHelper.loadImageDefault(simpleDraweeView, items.get(mPos).banner.getUrl());
        container.addView(simpleDraweeView);
        simpleDraweeView.setOnClickListener(new ItemClickListener(items.get(mPos)));

        return simpleDraweeView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    public void setItems(List<PromotionInfo> items, ViewPager pager) {
        this.items = items;
        this.notifyDataSetChanged();
        if(null != pager && getCount() > 1) {
            // Jumps to n*100, the middle of the n*200 range, so the user can swipe about n*100
            // pages either way before reaching an end.
            pager.setCurrentItem(getPageCount() * 100);
        }
    }

    class ItemClickListener implements View.OnClickListener {

        PromotionInfo item;

        public ItemClickListener(PromotionInfo item) {
            this.item = item;
        }

        @Override
        public void onClick(View v) {
            if (item == null) {
                return;
            }

            //不同类型做相应处理
            if (item.promotionType == 2) {
                // Type 2 opens the in-app web view with share and danmaku options, and a missing
                // thumb becomes an empty share image URL. Type 3 goes through the router, and any
                // other type does nothing.
                String tmp = (item.thumb != null) ? item.thumb.getUrl(): "";
                WebActivity.startWeb((Activity) v.getContext(), item.jsonInfo.url, false, item.isShare,
                        item.shareUrl, item.shareTitle, item.shareDescription, tmp, item.isDanmaku, item.danmakuSource, item.danmakuPid);
            } else if (item.promotionType == 3) {
                Router.builder().setUrl(item.jsonInfo.url).open(v.getContext());
            }
        }
    }
}
