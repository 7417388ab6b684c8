/*
 * Builds a two-page emoji keyboard, one grid fragment for face emoticons and one for mood
 * emoticons, hosted in a ViewPager with an indicator. The panel registers itself as each
 * fragment's selection listener and forwards the chosen emoticon's code string to the
 * EmojiListener set through setListener. init must run before the pager can show anything, and
 * selections are dropped while no listener is set.
 */
package com.netease.bluebox.im.input;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.netease.bluebox.R;
import com.netease.bluebox.emoji.KzEmojiGridFragment;
import com.netease.bluebox.view.ViewPagerIndicator;

import java.util.Arrays;
import java.util.List;

import unnamed.Emoticon;
import unnamed.FaceEmoticons;
import unnamed.MoodEmoticons;

public class EmojiPanel implements KzEmojiGridFragment.OnEmojiSelectedListener {

    public void init(FragmentManager fm, View view) {
        KzEmojiGridFragment fragment1 = KzEmojiGridFragment.newInstance(FaceEmoticons.emoticons);
        KzEmojiGridFragment fragment2 = KzEmojiGridFragment.newInstance(MoodEmoticons.emoticons);
        fragment1.setOnEmojiSelectedListener(this);
        fragment2.setOnEmojiSelectedListener(this);
        // The order of the fragment list fixes the page order: faces first, moods second.
        pagerAdapter = new EmojiPagerAdapter(fm, Arrays.asList(fragment1, fragment2));
        viewPager = (ViewPager) view.findViewById(R.id.emoji_pager);

        viewPager.setAdapter(pagerAdapter);
        indicator = (ViewPagerIndicator) view.findViewById(R.id.emoji_indicator);
        indicator.setViewPager(viewPager);
    }

    public interface EmojiListener {
        void onEmojiPicked(String emoji);
    }

    private ViewPager viewPager;

    private EmojiPagerAdapter pagerAdapter;

    private ViewPagerIndicator indicator;

    /**
     * 表情选择监听
     */
    private EmojiListener listener;

    // 表情面板，单击选择
    @Override
    public void onEmojiSelected(Emoticon emoticon) {
        // With a null listener, taps are ignored, so setListener can be called before or after
        // init.
        if (listener != null) {
            listener.onEmojiPicked(emoticon.getCode());
        }
    }

    public void setListener(EmojiListener listener) {
        this.listener = listener;
    }

    public static class EmojiPagerAdapter extends FragmentStatePagerAdapter {

        private List<KzEmojiGridFragment> fragments;

        public EmojiPagerAdapter(FragmentManager fm, List<KzEmojiGridFragment> list) {
            super(fm);
            this.fragments = list;
        }

        @Override
        public Fragment getItem(int position) {
            // Returns the prebuilt fragments rather than new ones, and the state adapter may
            // remove and re-add them as pages scroll.
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }
    }
}
