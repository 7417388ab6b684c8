package com.netease.bluebox.info;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.netease.bluebox.R;
import com.netease.bluebox.activity.SettingActivity;
import com.netease.bluebox.activity.TopActivity;
import com.netease.bluebox.activity.WebActivity;
import com.netease.bluebox.backend.BackendStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

/** The info tab's promotion banner, from the promotions of its position. */
@RunWith(RobolectricTestRunner.class)
public class PromotionBannerTest {

    private static Map<String, Object> promotion(int type, String url) {
        Map<String, Object> p = new HashMap<>();
        p.put("title", url);
        p.put("promotion_type", type);
        p.put("json_info", java.util.Collections.singletonMap("url", url));
        p.put("banner", java.util.Collections.singletonMap("url", "http://127.0.0.1/b.png"));
        return p;
    }

    private static void idle(int rounds) throws InterruptedException {
        for (int i = 0; i < rounds; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    @Test
    public void theInfoTabShowsOneDotAPromotionAndATapOpensIt() throws Exception {
        BackendStub.start();
        BackendStub.get().addPromotion("wilder", promotion(2, "http://127.0.0.1/promo-page"));
        BackendStub.get().addPromotion("wilder", promotion(3, "ypwv2://activity/settings"));
        BackendStub.get().addPromotion("square", promotion(2, "http://127.0.0.1/elsewhere"));

        Activity top = Robolectric.buildActivity(TopActivity.class, new Intent()).setup().get();
        idle(10);
        top.findViewById(R.id.bottom_bar_subject_clicklayout).performClick();
        ViewPager banner = null;
        for (int i = 0; i < 150 && (banner == null || banner.getAdapter().getCount() == 0); i++) {
            idle(1);
            banner = (ViewPager) top.findViewById(R.id.item_promotion_banner);
        }
        assertEquals(2, ((ViewGroup) top.findViewById(R.id.item_promotion_indicator)).getChildCount());
        assertEquals(400, banner.getAdapter().getCount());
        while (shadowOf(top).getNextStartedActivity() != null) {
            // what the start opened
        }

        // the banner starts on the first promotion (page 200 of the loop): a web page
        Intent opened = tap(banner, 200, top);
        assertEquals(WebActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("http://127.0.0.1/promo-page", opened.getStringExtra("url"));
        // the next one is an app route
        assertEquals(SettingActivity.class.getName(), tap(banner, 201, top).getComponent().getClassName());
    }

    private static Intent tap(ViewPager banner, int item, Activity top) {
        banner.setCurrentItem(item, false);
        banner.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        banner.layout(0, 0, 320, 100);
        for (int i = 0; i < banner.getChildCount(); i++) {
            View page = banner.getChildAt(i);
            if (page.getLeft() - banner.getScrollX() == 0) {
                page.performClick();
            }
        }
        return shadowOf(top).getNextStartedActivity();
    }
}
