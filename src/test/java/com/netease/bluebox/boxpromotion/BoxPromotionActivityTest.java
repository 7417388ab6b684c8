/*
 * Checks the promotion list against a BackendStub. Twelve promotions go into "box_act" and one
 * into another category, and the first page must show at least ten rows. Taps open a web page for
 * one promotion type and nothing for the other, and a further page loads on scrolling. The rows
 * helper waits for the adapter and lays the list out so its view holders exist, and title reads a
 * row's second child.
 */
package com.netease.bluebox.boxpromotion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.netease.bluebox.R;
import com.netease.bluebox.backend.BackendStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import unnamed.AccountLoginManager;

/** The promotion list of the "box_act" category, page by page; a tap opens a promotion's page. */
@RunWith(RobolectricTestRunner.class)
public class BoxPromotionActivityTest {

    /**
     * Waits up to 100 rounds of 20 ms for atLeast items, then measures and lays out at 480 by 800
     * px. With atLeast 0 it just lays out and returns the current count.
     */
    static int rows(RecyclerView list, int atLeast) throws InterruptedException {
        for (int i = 0; i < 100 && list.getAdapter().getItemCount() < atLeast; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.getAdapter().getItemCount();
    }

    static String title(RecyclerView list, int position) {
        // Child 1 of the item view is the TextView with the title.
        return ((TextView) ((ViewGroup) list.findViewHolderForAdapterPosition(position).itemView).getChildAt(1)).getText().toString();
    }

    @Test
    public void listsTheCategorysPromotionsPageByPageAndATapOpensOne() throws Exception {
        BackendStub backend = BackendStub.start();
        // A device is registered first so that the activity's backend calls have an account to run
        // as.
        AccountLoginManager.getInstance().registerDevice().toBlocking().first();
        for (int i = 0; i < 12; i++) {
            Map<String, Object> promotion = new HashMap<>();
            promotion.put("title", "act" + i);
            // Promotion 1 is type 1 and the rest are type 2; the taps below show that type 2 opens
            // its url and type 1 opens nothing.
            promotion.put("promotion_type", i == 1 ? 1 : 2);
            promotion.put("json_info", Collections.singletonMap("url", "http://act/" + i));
            backend.addPromotion("box_act", promotion);
        }
        backend.addPromotion("other", Collections.<String, Object>singletonMap("title", "elsewhere"));
        BoxPromotionActivity a = Robolectric.buildActivity(BoxPromotionActivity.class).setup().get();
        RecyclerView list = (RecyclerView) a.findViewById(R.id.recyclerview);
        // The first page holds at least ten of the twelve, and the rest comes from paging.
        rows(list, 10);
        assertEquals("act0", title(list, 0));

        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent web = shadowOf(a).getNextStartedActivity();
        assertEquals("http://act/0", web.getStringExtra("url"));
        assertEquals("act0", web.getStringExtra("title"));
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        assertNull(shadowOf(a).getNextStartedActivity());

        // the next page comes on scrolling to the bottom
        for (int i = 0; i < 5 && rows(list, 0) < 12; i++) {
            list.scrollBy(0, 3000);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
            rows(list, 12);
        }
        // Position 11 lies beyond the 800 px layout, so scrolling there and laying out again binds
        // its view holder.
        list.scrollToPosition(11);
        rows(list, 0);
        assertEquals("act11", title(list, 11));
    }
}
