/*
 * Turns a horizontal LinearLayout into a header plus a side panel that slides open and shut by
 * animating its width. On first attach, each child after the first moves into a new padded inner
 * layout, whose natural width is measured once into contentWidth; the panel then starts GONE.
 * toggle or setCollapsing starts an expand or collapse ValueAnimator, and the animating flag drops
 * new requests until that animator ends. An optional HorizontalScrollView is scrolled to this
 * layout's left position on each frame, and a WordView first child toggles the panel and mirrors
 * its state through setChecked.
 */
package com.netease.bluebox.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.netease.bluebox.R;

import unnamed.CommonUtils;

//用来显示可伸缩布局的LinearLayout
public class ExpandableLayout extends LinearLayout {
    private WordView wordView = null;
    private LinearLayout contentLayout = null;//设置布局
    private HorizontalScrollView scrollView = null;//页面左右移动滑动条
    private int contentWidth = 0;//初始的宽度设置为0
    private boolean collapsed = true;//判断一个页面是否折叠
    private boolean animating = false;//判断页面正在动画移动并且时刻考虑处理进一步的动画移动请求

    public ExpandableLayout(Context context) {
        super(context);
        init();
    }
    public ExpandableLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }
    public ExpandableLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }
    //为页面设置水平布局
    private void init() {
          setOrientation(HORIZONTAL);
    }

    @Override//将自己添加到窗口并显示
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        //设置页面的内容布局
        if (contentLayout == null) {
            // The null check above limits this rebuild to the first attach, so a detach and
            // reattach keeps the existing panel. Example: with children header, A and B, the loop
            // copies A and B and removes them, leaving the header as child 0.
            int count = getChildCount();
            View[] views = null;
            if (count > 1) {
                views = new View[count - 1];
                for (int i = 1; i < count; ++i) {
                    views[i-1] = getChildAt(i);
                }
                removeViews(1, count - 1);
            }
            //添加页面内容布
            LinearLayout mainLayout = new LinearLayout(getContext());
            mainLayout.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
            mainLayout.setOrientation(LinearLayout.HORIZONTAL);
            // The 3 dp of padding on each side counts in the width measured below.
            int padding = CommonUtils.dpToPxDefault(3);
            mainLayout.setPadding(padding, 0, padding, 0);
            addView(mainLayout);
            if (views != null) {
                for (View view : views) {
                    mainLayout.addView(view);
                }
            }
            //为页面设置一个框格式布局
            mainLayout.setBackground(getResources().getDrawable(R.drawable.btn_richediter_expand_layout));
            //页面主布局的测量设置
            mainLayout.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
                    , View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            //得到页面布局的宽度
            contentWidth = mainLayout.getMeasuredWidth();

            // The width was measured with UNSPECIFIED specs, which gives the natural width of the
            // moved children plus padding. The panel is hidden only after that, so it takes no
            // space until expanded.
            mainLayout.setVisibility(View.GONE);
            contentLayout = mainLayout;

            // The WordView hookup needs exactly two children, the header and the new panel, with a
            // WordView as the header.
            if (getChildCount() == 2 && getChildAt(0) instanceof WordView) {
                wordView = (WordView)getChildAt(0);

                wordView.setOnClickListener(new OnClickListener() {
                    @Override//点击特效的处理
                    public void onClick(View v) {
                        toggle();
                    }
                });
            }

        }
    }

    //获取页面的滑动条
    public void setScrollView(HorizontalScrollView scrollView) {
        this.scrollView = scrollView;
    }
    //页面折叠切换
    public void toggle() {
        setCollapsing(!collapsed);
    }
    /**
     * A request is dropped while an animation runs or when the state already matches, so taps
     * during an animation are ignored rather than queued.
     */
    public void setCollapsing(boolean collapsed) {
        if(!animating && this.collapsed != collapsed){
            this.collapsed = collapsed;
            animating = true;
            if(!collapsed)
                expand(contentLayout);
            else
                collapse(contentLayout);

            //同步WordView的选中状态
            if (wordView != null) {
                if (!collapsed) {
                    wordView.setChecked(true);
                } else {
                    wordView.setChecked(false);
                }
            }
        }
    }
    //页面展开动画
    private void expand(LinearLayout containerLayout){
        containerLayout.setVisibility(View.VISIBLE);
        // The width runs from 0 to the stored contentWidth; for example, a stored 240 px grows
        // through 0 to 240. animating is cleared only when the animation ends.
        ValueAnimator va = createWidthAnimator(containerLayout, 0, contentWidth);//设置动画值
        va.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                animating = false;
            }
        });
        va.start();
    }
    //页面闭合动画
    private void collapse(final LinearLayout containerLayout){
        // Collapse starts from the current laid-out width rather than contentWidth, and GONE is
        // applied only after the width has reached 0.
        ValueAnimator va = createWidthAnimator(containerLayout, containerLayout.getWidth(), 0);//设置动画值
        va.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                containerLayout.setVisibility(GONE);//闭合之后隐藏页面
                animating = false;
            }
        });

        va.start();
    }
    //创建一个动画效果的初始和结尾值
    private ValueAnimator createWidthAnimator(final View previewLayout, int start, int end) {

        ValueAnimator va = ValueAnimator.ofInt(start, end);
        va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                // Each frame writes the animated int into the panel's layout width and sets the
                // params again, which triggers a new layout pass.
                int value = (int) valueAnimator.getAnimatedValue();
                //页面布局参数的更新
                ViewGroup.LayoutParams layoutParams = previewLayout.getLayoutParams();
                layoutParams.width = value;
                previewLayout.setLayoutParams(layoutParams);

                if (scrollView != null) {
                    scrollView.scrollTo(ExpandableLayout.this.getLeft(), 0);
                }
            }
        });
        return va;
    }
}
