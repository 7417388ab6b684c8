/*
 * Builds a list row with a header and a content area that expands and collapses by animating its
 * height. init inflates a shell layout and fills the header and content frames from layout ids
 * given as XML attributes. It also tags the view with the class name so that a list can find it
 * through findViewWithTag. expandItem and collapseItem run animations guarded by an animating flag
 * that a Handler clears after animDuration, while showContent and hideContent switch state at
 * once. opened is the shared expanded state, closeByUser records a close from the header tap, and
 * an optional OnExpandableListener hears expand, collapse, open and close.
 */
package com.netease.bluebox.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.netease.bluebox.R;


//处理页面Item的放大和缩小以及动画效果的处理
public class ExpandableLayoutItem extends RelativeLayout {

    private Boolean animating = false;
    private FrameLayout headerLayout, contentLayout;
    private Boolean opened = false;//页面是否被打开，此为是否展开判定
    /**
     * Starts true; collapseItem resets it to false, and the header's tap handler sets it back to
     * true afterwards.
     */
    private Boolean closeByUser = true;
    /**
     * Assigned only in init, and only outside edit mode.
     */
    private Integer animDuration;
    private OnExpandableListener listener = null;//设置页面展开监听器

    public ExpandableLayoutItem(Context context) {
        super(context);
    }

    public ExpandableLayoutItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public ExpandableLayoutItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }
    //设置页面展开监听器
    public void setOnExpandableListener(OnExpandableListener listener){
        this.listener = listener;
    }

    private void init(Context context, AttributeSet attrs){
        View view = View.inflate(context, R.layout.view_expandable, this);//设置一个可添加删除的页面Item
        headerLayout = (FrameLayout) view.findViewById(R.id.view_expandable_headerlayout);

        //为AttributeSet标签添加属性
        TypedArray attributeArray = context.obtainStyledAttributes(attrs, R.styleable.ExpandableLayout);
        //得到可展开的Header布局ID
        int headerId = attributeArray.getResourceId(0, -1);
        int contentId = attributeArray.getResourceId(1, -1);
        contentLayout = (FrameLayout) view.findViewById(R.id.view_expandable_contentLayout);
        // Both ids are required, and if either is missing the constructor throws
        // IllegalArgumentException. In edit mode nothing below is inflated.
        if(headerId != -1 && contentId != -1){
            //仅在非编辑模式下才去做处理
            if(!isInEditMode()){
                // Falls back to the platform's short animation time when the attribute is absent.
                animDuration = attributeArray.getInt(2
                        , getContext().getResources().getInteger(android.R.integer.config_shortAnimTime));

                View headerView = View.inflate(context, headerId, null);
                ViewGroup.LayoutParams headerLayoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT ,ViewGroup.LayoutParams.WRAP_CONTENT);
                headerView.setLayoutParams(headerLayoutParams);
                headerLayout.addView(headerView);

                //sets ExpandableLayoutItem in tag
                this.setTag(ExpandableLayoutItem.class.getName());
                //gets contentView, sets LayoutParams and inflates the container layout
                View contentView = View.inflate(context, contentId, null);
                ViewGroup.LayoutParams contentLayoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT ,ViewGroup.LayoutParams.WRAP_CONTENT);
                contentView.setLayoutParams(contentLayoutParams);
                contentLayout.addView(contentView);
                // Content starts GONE with opened false, so every item begins collapsed.
                contentLayout.setVisibility(View.GONE);
                headerLayout.setOnTouchListener(new OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        //用户可以手动控制关闭页面
                        if(isContentShown() && event.getAction() == MotionEvent.ACTION_UP){
                            // On ACTION_UP over an open item the header collapses it. closeByUser
                            // is set after collapseItem because collapseItem clears it.
                            collapseItem();
                            closeByUser = true;
                        }
                        // Returning true on ACTION_DOWN, only while the item is open, lets the
                        // header keep the gesture and receive the ACTION_UP. While the item is
                        // closed it returns false, so the touch passes on, for example to the
                        // list's item click.
                        return isContentShown() && event.getAction() == MotionEvent.ACTION_DOWN;
                    }
                });
            }
        }else{
            throw new IllegalArgumentException("HeaderLayout and ContentLayout cannot be null!");
        }
    }
    //展开动画，展开内容页面
    private void animateExpand(final View viewExpand){
        opened = true;
        viewExpand.measure(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The target height comes from a measure pass made before the height is forced to 0 and
        // the view is shown.
        final int targetHeight = viewExpand.getMeasuredHeight();
        viewExpand.getLayoutParams().height = 0;
        viewExpand.setVisibility(View.VISIBLE);
        // Each frame sets the height to targetHeight times progress; for example, 200 px at 0.5
        // gives 100.
        Animation animatione = new Animation()
        {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t)
            {
                //动画结束时高度恢复为自适应
                viewExpand.getLayoutParams().height = interpolatedTime == 1? ViewGroup.LayoutParams.WRAP_CONTENT
                        : (int)(targetHeight * interpolatedTime);
                viewExpand.requestLayout();
            }
            @Override
            public boolean willChangeBounds()
            {
                return true;
            }
        };
        animatione.setDuration(animDuration);
        viewExpand.startAnimation(animatione);
    }
    //收起动画，收起内容页面
    private void animateCollapse(final View viewCollapse) {
        opened = false;
        // Collapse shrinks from the last measured height; for example, 200 px at 0.25 gives 150.
        // On the final frame the view becomes GONE while its height param keeps the previous
        // frame's value, which animateExpand or showContent later overwrite.
        final int targetHeight = viewCollapse.getMeasuredHeight();
        Animation animation = new Animation()
        {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t)
            {
                if(interpolatedTime == 1){
                    viewCollapse.setVisibility(View.GONE);
                    opened = false;
                }else{
                    viewCollapse.getLayoutParams().height = targetHeight - (int)(targetHeight * interpolatedTime);
                    viewCollapse.requestLayout();
                }
            }
            @Override
            public boolean willChangeBounds()
            {
                return true;
            }
        };
        animation.setDuration(animDuration);
        viewCollapse.startAnimation(animation);
    }

    //隐藏页面的方法
    public void hideContent(){
        // onItemClose fires only if the item was open. The height is set to 0 and the view hidden
        // without animation.
        if (listener != null && opened) {
            listener.onItemClose(this);
        }
        ViewGroup.LayoutParams lp = contentLayout.getLayoutParams();
        lp.height = 0;
        contentLayout.invalidate();
        contentLayout.setVisibility(View.GONE);
        opened = false;
    }
    //显示页面的方法
    public void showContent(){
        // Does nothing when the item is already open, so onItemOpen fires once per change from
        // closed to open.
        if (!isContentShown()) {
            contentLayout.setVisibility(View.VISIBLE);
            opened = true;
            ViewGroup.LayoutParams lp = contentLayout.getLayoutParams();
            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            contentLayout.invalidate();
            if (listener != null) {
                listener.onItemOpen(this);
            }
        }
    }

    public Boolean isContentShown(){
        return opened;
    }

    //Item页面的放大处理
    public void expandItem(){
        // animating is cleared by a timer of animDuration rather than by the animation's end, and
        // calls during that window are ignored. The expand runs whether or not the content is
        // already shown.
        if(!animating) {
            animateExpand(contentLayout);
            this.animating = true;
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    animating = false;
                }
            }, animDuration);
            if (listener != null) {
                listener.onItemExpand(this);
            }
        }
    }
    //Item页面的收缩处理
    public void collapseItem(){
        if(!animating){
            // onItemCollapse is sent only when the item was open, while the collapse animation
            // runs either way.
            if (listener != null && opened) {
                listener.onItemCollapse(this);
            }
            animateCollapse(contentLayout);
            animating = true;
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    animating = false;
                }
            }, animDuration);
        }
        // Cleared on every call, even when the call was ignored because an animation is running.
        closeByUser = false;
    }

    public Boolean isCloseByUser(){
        return closeByUser;
    }

    public void setCloseByuser(boolean closeByuser){
        this.closeByUser = closeByuser;
    }

    public interface OnExpandableListener{
        void onItemExpand(ExpandableLayoutItem view);

        void onItemCollapse(ExpandableLayoutItem view);

        void onItemOpen(ExpandableLayoutItem view);

        void onItemClose(ExpandableLayoutItem view);
    }
}
