/*
 * Builds promotion cards in code, without a layout file: a vertical LinearLayout holding a 2:1
 * banner image above a title. Each holder keeps the promotion it last bound, so its click can hand
 * that item to the listener. The layout helper is made once and reused.
 */
package unnamed;

import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.android.vlayout.LayoutHelper;
import com.alibaba.android.vlayout.layout.LinearLayoutHelper;
import com.facebook.drawee.view.SimpleDraweeView;

/**
 * The promotion list: one card a promotion, its banner above its title; a tap on a card goes to
 * the listener with the promotion.
 */
public class PromotionListAdapter extends PromotionAdapterBase<PromotionListAdapter.PromotionHolder, PromotionInfo> {

    private ItemActionListener<PromotionInfo> listener;
    private LayoutHelper layoutHelper;

    public PromotionListAdapter(ItemActionListener<PromotionInfo> listener) {
        this.listener = listener;
    }

    @Override
    public LayoutHelper onCreateLayoutHelper() {
        // Created on first request and cached, so DelegateAdapter gets the same helper every time
        // it asks.
        if (layoutHelper == null) {
            layoutHelper = new LinearLayoutHelper();
        }
        return layoutHelper;
    }

    @Override
    public PromotionHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LinearLayout card = new LinearLayout(parent.getContext());
        card.setOrientation(LinearLayout.VERTICAL);
        // RecyclerView.LayoutParams because the card is the item's root view; it takes the full
        // width and its height comes from its content.
        card.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        SimpleDraweeView image = new SimpleDraweeView(parent.getContext());
        // An aspect ratio of 2 makes the height half the width, for example 540 px tall at 1080 px
        // wide, even though the height is WRAP_CONTENT.
        image.setAspectRatio(2f);
        card.addView(image, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        TextView title = new TextView(parent.getContext());
        card.addView(title, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        return new PromotionHolder(card, image, title);
    }

    @Override
    public void onBindViewHolder(PromotionHolder holder, int position) {
        holder.bind(items.get(position));
    }

    class PromotionHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        SimpleDraweeView image;
        TextView title;
        /**
         * Replaced on every bind, so a recycled holder's click reports the promotion it shows now.
         */
        PromotionInfo item;

        PromotionHolder(View itemView, SimpleDraweeView image, TextView title) {
            super(itemView);
            this.image = image;
            this.title = title;
            itemView.setOnClickListener(this);
        }

        void bind(PromotionInfo item) {
            this.item = item;
            title.setText(item.title);
            if (item.banner != null) {
                ImageHelper.loadImageDefault(image, item.banner.getUrl());
            } else {
                // Clearing the URI stops a recycled card from keeping the previous promotion's
                // banner.
                image.setImageURI((Uri) null);
            }
        }

        @Override
        public void onClick(View v) {
            // With no listener, taps do nothing.
            if (listener != null) {
                listener.onItemAction(v, item);
            }
        }
    }
}
