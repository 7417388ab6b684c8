/*
 * Hosts a paged emoji panel that puts the chosen emoticons into an EditText and takes turns with
 * the soft keyboard. setActivity must run before any page appears: it builds a two-page fragment
 * adapter whose grid fragments call back onEmojiSelected. setKeyBorardEnable holds the shared
 * state in keyboardEnabled and emojiVisible, showing the panel through a delayed handler message
 * or hiding it at once. toggleEmojiPanel flips that state and moves the soft keyboard the opposite
 * way. Each selected emoticon is either a delete key sent to the EditText or text placed at the
 * current selection.
 */
package com.netease.bluebox.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.netease.bluebox.R;
import com.netease.bluebox.activity.BaseActivity;
import com.netease.bluebox.emoji.KzEmojiGridFragment;

import java.util.Arrays;
import java.util.List;

import unnamed.CommonUtils;
import unnamed.Emoticon;
import unnamed.FaceEmoticons;
import unnamed.MoodEmoticons;

/**
 *自定义的表情键盘
 */
public class EmojiKeyboard extends LinearLayout implements KzEmojiGridFragment.OnEmojiSelectedListener{
    private boolean emojiVisible = false;
    private boolean keyboardEnabled = false;
    private BaseActivity activity;
    private ViewPager pager;
    private ViewPagerIndicator indicator;
    private PagerAdapter adapter;
    private View switchButton;
    private EditText editText;
    /**
     * Runs on the thread that creates this view: what 1 makes the panel visible, and what 2 takes
     * focus from editText and hides the soft keyboard.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    EmojiKeyboard.this.setVisibility(VISIBLE);//设置显示
                    break;
                case 2:
                    editText.clearFocus();//文本显示框失去焦点
                    CommonUtils.hideKeyboard(editText);//隐藏键盘
                    break;
            }
        }
    };

    public EmojiKeyboard(Context context) {
        super(context);
        initView(context);
    }

    public EmojiKeyboard(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public EmojiKeyboard(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    @TargetApi(21)
    public EmojiKeyboard(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView(context);
    }

    /**
     * Inflates the panel layout into this view and looks up the pager and indicator. Each hookup
     * below runs only for fields that are already non-null at this point, and setActivity repeats
     * the adapter hookup for an adapter created later.
     */
    private void initView(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);//加载表情键盘布局
        inflater.inflate(R.layout.emoji_keyboard, this, true);

        pager = (ViewPager)findViewById(R.id.emoji_pager);//获取表情键盘的分页页面ViewPager控件
        indicator = (ViewPagerIndicator)findViewById(R.id.emoji_indicator);
        if (adapter != null) {//为ViewPager添加适配器
            pager.setAdapter(adapter);
            indicator.setViewPager(pager);//将指示器和ViewPager相关联
        }
        if (switchButton != null) {
            //ImageView控件的点击监听
            switchButton.setOnClickListener(new OnClickListener() {
                //当单击时，切换表情键盘界面
                @Override
                public void onClick(View v) {
                    toggleEmojiPanel();
                }
            });
        }
        if (editText != null) {
            //TextView控件的触摸监听
            editText.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Touching the text field marks the keyboard enabled with the emoji panel
                    // hidden, so the panel goes GONE while the soft keyboard takes over. Returning
                    // false leaves the touch to the EditText's own handling.
                    setKeyBorardEnable(true, false);//可以打开键盘设置为false
                    handler.sendEmptyMessageDelayed(0, 50);
                    return false;
                }
            });
        }
    }

    /**
     * Builds a new adapter on every call, with the face page first and the mood page second, using
     * the activity's support FragmentManager. A null activity leaves the previous adapter in
     * place.
     */
    public void setActivity(BaseActivity activity) {//设置键盘所在的Activity
        this.activity = activity;
        if (this.activity != null) {
            //为每个页面的表情面板添加适配器,其中KzEmojiGridFragment.newInstance()分别为种类不同的表情
            adapter = new EmojiPagerAdapter(this.activity.getSupportFragmentManager(),
                    Arrays.asList(KzEmojiGridFragment.newInstance(FaceEmoticons.emoticons).
                            setOnEmojiSelectedListener(this), KzEmojiGridFragment.newInstance(MoodEmoticons.emoticons).
                            setOnEmojiSelectedListener(this)));
            // The indicator is rebound after each adapter change so that it follows the new
            // adapter.
            if (pager != null) {
                pager.setAdapter(adapter);
                indicator.setViewPager(pager);
            }
        }
    }
    //切换表情键盘的不同面板
    private void toggleEmojiPanel() {
        boolean show;
        // Worked cases: from disabled, the panel is shown and the soft keyboard hidden; when
        // enabled with the panel visible, the panel hides and the soft keyboard opens; when
        // enabled with the panel hidden, the panel shows again and the keyboard hides.
        if (!keyboardEnabled) {
            show = true;//键盘界面显示
            setKeyBorardEnable(true, show);
        } else  {
            show = !emojiVisible;//切换表情面板的显示状态
            setKeyBorardEnable(true, show);
        }
        if (!show) {
            CommonUtils.showKeyboard(editText);
        } else {
            CommonUtils.hideKeyboard(editText);
        }
    }
    //设置键盘的可见性参数
    public void setKeyBorardEnable(boolean enable, boolean visible) {
        // Both flags are overwritten on every call; only the pair (true, true) shows the panel,
        // and any other pair hides it and deselects switchButton.
        keyboardEnabled = enable;
        emojiVisible = visible;
        if (keyboardEnabled && emojiVisible) {//页面显示
            // Showing is deferred 250 ms through message 1, while hiding below happens at once.
            // switchButton is only updated when it is non-null.
            handler.sendEmptyMessageDelayed(1, 250);//发送一个消息
            if (switchButton != null) {
                switchButton.setSelected(true);//将ImageView设置为选择状态
            }
        } else {//不显示
            setVisibility(GONE);//设置键盘不显示
            if (switchButton != null) {
                switchButton.setSelected(false);//将ImageView设置不为选择状态
            }
        }
    }
    //重写键盘页面中的表情监听
    @Override
    public void onEmojiSelected(Emoticon emoji) {
        //该表情代表删除键
        String deleteCode = Emoticon.codePointToString(0x1F519);
        // The emoticon with code point 0x1F519 acts as the delete key and is matched by string
        // equality. A DEL key event is passed to editText.onKeyDown instead of editing the text
        // here.
        if (emoji.getCode().equals(deleteCode)) {
            KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL);
            //为文本编辑框的按键设置监听
            editText.onKeyDown(KeyEvent.KEYCODE_DEL, event);
        } else {
            int start = editText.getSelectionStart();//获取【在文本编辑框中】点击的地方
            int end = editText.getSelectionEnd();//获取点击结束的地方
            // A selection start of -1 means the field has no cursor, so the code goes at the end
            // of the text.
            if (start == -1) {//点击位置没有实际意义
                editText.append(emoji.getCode());//将选中的表情加在编辑框的末尾
            } else {
                Editable editable = editText.getText();//获取当前文本编辑框的文本
                // Example: a selection from 1 to 2 in "abc" gives "a", then the emoticon code,
                // then "c". When start equals end, replace acts as a plain insertion at the
                // cursor.
                if (end == -1) {//检测点击结束位置是否有意义
                    //单击,插入表情
                    editable.insert(start, emoji.getCode());//将选中的表情插入编辑框
                } else {
                    //选中一段文本,替换表情
                    editable.replace(start, end, emoji.getCode());
                }
            }
        }
    }
    //自定义适配器，控制表情键盘不同页面之间的切换
    class EmojiPagerAdapter extends FragmentStatePagerAdapter {
        /**
         * Pages come straight from this fixed list, so the page count and order match the list
         * built in setActivity.
         */
        private List<KzEmojiGridFragment> fragments;
        public EmojiPagerAdapter(FragmentManager fm, List<KzEmojiGridFragment> fragments) {
            super(fm);
            this.fragments = fragments;
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }
    }
}
