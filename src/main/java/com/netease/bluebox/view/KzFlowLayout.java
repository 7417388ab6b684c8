/*
 * Lays children out left to right in rows that wrap when the next child would pass the inner
 * width. onMeasure groups children into Row objects and works out the height. onLayout places each
 * row, optionally stretching it to the full width and hiding rows beyond maxLines. When an
 * attribute enables a ViewDragHelper, a touched child can be dragged. A placeholder from
 * DragListener marks its slot and follows the drag. On release the child moves to that slot,
 * directly or through the listener. The dragged view stays out of the rows and is laid out
 * centered on dragCenterX and dragCenterY.
 */
package com.netease.bluebox.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.widget.ViewDragHelper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

import unnamed.CommonUtils;
import unnamed.Logger;
import com.netease.bluebox.R;

/**
 * 按行排列子视图的流式布局，支持拖动排序
 */
public class KzFlowLayout extends ViewGroup {
    /**
     * Gap between children in a row, also added before each child when a row is measured. It
     * defaults to 10dp outside the layout editor.
     */
    private int horizontalSpacing;
    private int verticalSpacing;
    /**
     * Rebuilt on each onMeasure, then read by onLayout and findInsertIndex.
     */
    private List<Row> rows               = new ArrayList<Row>();
    private boolean   stretchRows        = true;
    /**
     * The last row is stretched only when it has at least this many children, so 0 always allows
     * stretching.
     */
    private int       minLastRowFill     = 0;
    /**
     * -1 means no row limit.
     */
    private int       maxLines           = -1;
    /**
     * Parent told to stop intercepting touches while a drag moves.
     */
    private ViewGroup interceptViewGroup;
    /**
     * Null unless the drag attribute is true, and every drag path runs only through it.
     */
    private ViewDragHelper dragHelper;
    DragListener dragListener;
    /**
     * Only mode 1, where a placeholder takes the dragged child's slot, is handled.
     */
    private int dragMode = 1;
    /**
     * Set when a child is captured and cleared on release or up. While set, a second capture is
     * refused.
     */
    private View dragView;
    /**
     * Center of the dragged view used by onLayout. It is set at capture and again whenever the
     * placeholder moves, so a relayout keeps the view where the finger has it.
     */
    private int dragCenterX;

    private int dragCenterY;

    private int dragWidth;

    private int dragHeight;

    /**
     * Child index at capture time, passed to moveChild as the source.
     */
    private int dragIndex;

    View placeholderView;

    private boolean touchDisallowed = false;

    /**
     * Defaults are applied before attributes, so any XML value overrides them.
     */
    public KzFlowLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initDefaults(context);
        readAttributes(context, attrs);
    }

    public void setInterceptViewGroup(ViewGroup interceptViewGroup) {
        this.interceptViewGroup = interceptViewGroup;
    }

    private ViewDragHelper.Callback dragCallback = new ViewDragHelper.Callback() {
    @Override
    public boolean tryCaptureView(View child, int pointerId) {
        boolean result = false;
        // Capture needs at least two children and no drag already in progress. The child is
        // hidden, and its index and center are stored.
        if (getChildCount() > 1 && dragView == null) {//至少需要两个子视图
            dragView = child;
            dragView.setVisibility(INVISIBLE);
            dragIndex = indexOfChild(dragView);
            dragCenterY = (dragView.getTop() + dragView.getBottom()) / 2;
            dragCenterX = (dragView.getLeft() + dragView.getRight()) / 2;
            result = true;
        }
        return result;
    }

    // The width is reset to WRAP_CONTENT and the child re-measured, because a stretched row may
    // have widened it. The measured size is then used for centering in onLayout.
    @Override
    public void onViewCaptured(final View capturedChild, int activePointerId) {
        super.onViewCaptured(capturedChild, activePointerId);
        // 重新测量拖动视图的大小
        dragView.getLayoutParams().width = LayoutParams.WRAP_CONTENT;
        measureChild(dragView, MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.AT_MOST),
                     MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.AT_MOST));
        dragWidth = dragView.getMeasuredWidth();
        dragHeight = dragView.getMeasuredHeight();
        Logger.log("drag=" + dragWidth + "," + dragHeight);
        switch (dragMode) {
            case 1://替换当前视图
                if (dragListener != null) {
                    // The placeholder comes only from the listener. The returned view must already
                    // have layout params, because its width and height are written on them.
                    placeholderView = dragListener.createPlaceholder(capturedChild);
                    placeholderView.setAlpha(0.6f);
                }
                if (placeholderView != null) {
                    placeholderView.getLayoutParams().width = dragView.getWidth();
                    placeholderView.getLayoutParams().height = dragView.getHeight();
                    // Inserting at dragIndex shifts the dragged child to dragIndex + 1 until
                    // bringToFront moves it.
                    addView(placeholderView,dragIndex);
                }
                break;
        }

        // bringToFront moves the dragged child to the last index and draws it above the others.
        dragView.bringToFront();
        // About 20 ms later, on the main thread, the dragged view is shown again and the
        // listener's onDragFinished runs, as long as the drag has not been cleared by then.
        Observable
                .timer(20, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Long>() {
                    @Override
                    public void call(Long time) {
                        if (dragView != null) {
                            dragView.setVisibility(VISIBLE);
                            if (dragListener != null) {
                                dragListener.onDragFinished(dragView);
                            }
                        }
                    }
                });
    }

    // On every move it finds the slot under the dragged view's center and moves the placeholder
    // there. Only a real change triggers a relayout.
    @Override
    public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
        super.onViewPositionChanged(changedView, left, top, dx, dy);
        switch (dragMode) {
            case 1:
                int index = findInsertIndex(changedView);

                Log.d("test","index="+index);

                if (placeholderView != null) {
                    int ph = indexOfChild(placeholderView);
                    // findInsertIndex counts the placeholder, so later slots shift by one once it
                    // is removed. With children [A,P,B,C], index 3 becomes 2, which gives
                    // [A,B,P,C].
                    if(index > ph){
                        index--;
                    }
                    if (index != ph) {
                        dragCenterY = (dragView.getTop() + dragView.getBottom()) / 2;
                        dragCenterX = (dragView.getLeft() + dragView.getRight()) / 2;
                        removeView(placeholderView);
                        addView(placeholderView, index);
                        relayoutChildren(true);
                    }
                }
                break;
        }
    }

    // Neither axis is clamped, so the child can be dragged anywhere, even outside this view.
    @Override
    public int clampViewPositionHorizontal(View child, int left, int dx) {
        return left;
    }

    @Override
    public int clampViewPositionVertical(View child, int top, int dy) {
        return top;
    }

    // Row boundaries sit midway between rows: mTop starts at -verticalSpacing/2 and grows by
    // rowHeight plus spacing. With spacing 10 and rows 40 and 40 the boundaries are 45 and 95, so
    // y = 60 falls in the second row. Inside that row the slot is the number of non-dragged
    // children whose horizontal center is left of x. Below the last row it returns childCount - 2
    // when a placeholder is present and childCount - 1 otherwise. A negative y returns 0.
    private int findInsertIndex(View releasedChild) {
        int index = 0;
        int y = (releasedChild.getTop() + releasedChild.getBottom()) / 2;
        int x = (releasedChild.getLeft() + releasedChild.getRight()) / 2;

        int mTop = -(verticalSpacing / 2);
        if (y >= 0) {
            for (Row r : rows) {
                mTop += r.rowHeight;
                mTop += verticalSpacing;
                if (y < mTop) {
                    int mLeft = horizontalSpacing;
                    for (int i = 0; i < r.children.size(); i++) {
                        View child = r.children.get(i);
                        if (child == dragView) {
                            continue;
                        }
                        if(x <= (child.getLeft()+child.getRight())/2) {
                            return index;
                        }else{
                            index++;
                        }
                    }
                    return index;
                }
                // Children of rows above the found row come before every slot in it.
                index += r.children.size();
            }
            if (placeholderView != null) {
                return getChildCount() - 2;
            } else {
                return getChildCount() - 1;
            }
        } else {
            return 0;
        }
    }

    @Override
    public void onViewReleased(View releasedChild, float xvel, float yvel) {
        super.onViewReleased(releasedChild, xvel, yvel);
        // With one child there is no other slot, so nothing is moved.
        if (getChildCount() <= 1) {
            return; // 如果只有一列数据
        }
        int index = findInsertIndex(releasedChild);
        switch (dragMode) {
            case 1:
                if (placeholderView != null) {
                    int ph = indexOfChild(placeholderView);
                    // The same shift as in onViewPositionChanged, after which the placeholder is
                    // removed so that index refers to the list without it.
                    if(index > ph){
                        index--;
                    }
                    removeView(placeholderView);
                    placeholderView = null;
                }
                break;
        }
        moveChild(dragIndex, index);
    }
};


    public KzFlowLayout(Context context) {
        this(context, null);
    }

    public KzFlowLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * In the layout editor both spacings stay 0.
     */
    private void initDefaults(Context context) {
        if (!this.isInEditMode()) {
            horizontalSpacing = CommonUtils.dpToPxDefault(10);
            verticalSpacing = CommonUtils.dpToPxDefault(10);
        }
    }

    /**
     * Only attributes present in the XML are visited, so any others keep their defaults.
     */
    private void readAttributes(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.KzFlowLayout);
        int attributeCount = a.getIndexCount();
        for (int i = 0; i < attributeCount; i++) {
            applyAttribute(a.getIndex(i), a);
        }
        a.recycle();
    }

    private void applyAttribute(int index, TypedArray a) {
        if (index == 0) {
            this.setHorizontalSpacing(a.getDimensionPixelOffset(index, horizontalSpacing));
        } else if (index == 1) {
            verticalSpacing = a.getDimensionPixelOffset(index, verticalSpacing);
        } else if (index == 2) {
            stretchRows = a.getBoolean(index, stretchRows);
        }
        else if (index == 4) {
            this.setMaxLines(a.getInteger(index, maxLines));
        } else if (index == 5) {
            if (a.getBoolean(index, false)) {
                // The drag helper exists only when this attribute is true.
                dragHelper = ViewDragHelper.create(this, dragCallback);
            }
        } else if (index == 3) {
            this.setMinLastRowFill(a.getInt(index, 0));
        }
    }

    public void setMaxLines(int maxLines) {
        this.maxLines = maxLines;
    }

    public void setMinLastRowFill(int minLastRowFill) {
        this.minLastRowFill = minLastRowFill;
    }

    public void setHorizontalSpacing(int horizontalSpacing) {
        this.horizontalSpacing = horizontalSpacing;
    }

    /**
     * Each child is measured with this view's own specs, and rows are then filled greedily in
     * child order. The dragged child is measured but left out of the rows. The height sums the
     * first min(rows, maxLines) row heights with spacing between them. For rows 40, 30 and 50,
     * spacing 10 and maxLines 2, that gives 40 + 10 + 30 = 80 plus padding.
     */
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Log.d("test","onMeasure="+widthMeasureSpec+","+heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);


        Log.d("test","   onMeasure,size="+width+","+height);
        Log.d("test", "   onMeasure,view=" + getWidth() + "," + getHeight());

        int widthSpecMode = MeasureSpec.getMode(heightMeasureSpec);

        rows.clear();
        Row row = new Row(width);
        int childCount = getChildCount();
        for (int index = 0; index < childCount; index++) {
            View child = getChildAt(index);
            measureChild(child, widthMeasureSpec, heightMeasureSpec);
            if (dragView == child) { //拖动中的视图不参与行布局
                dragWidth = dragView.getMeasuredWidth();
                dragHeight = dragView.getMeasuredHeight();
                Logger.log("onMeasure=" + dragWidth + "," + dragHeight);
                continue;
            }
            Log.d("test","onMeasure"+widthMeasureSpec+":["+width+","+height+"]"+index+",["+child.getMeasuredWidth()+","+child.getMeasuredHeight());
            // When the child does not fit, the current row is closed and the child starts a new
            // row.
            if (!row.tryAddView(child)) {
                rows.add(row);
                row = new Row(width);
                row.tryAddView(child);
            }
        }

        // The row still being filled is appended. With no children it is empty, and layoutRow
        // skips it.
        if (!rows.contains(row)) {
            rows.add(row);
        }

        int mTotalHeight = 0;
        int length = rows.size();
        if (maxLines > 0 && length > maxLines) {
            length = maxLines;
        }
        //计算行高度
        for (int index = 0; index < length; index++) {
            Row r = rows.get(index);
            mTotalHeight += r.rowHeight;
            if (index != length - 1) {
                mTotalHeight += verticalSpacing;
            }
        }


        // An EXACTLY height spec is used as given. Otherwise the height is the padding plus the
        // rows.
        setMeasuredDimension(width,
                             widthSpecMode == MeasureSpec.EXACTLY ? height :
                             getPaddingTop() + mTotalHeight + getPaddingBottom());

    }

    /**
     * Rows are stacked from paddingTop with verticalSpacing between them. Rows at or beyond
     * maxLines are still positioned but set to GONE. A last row with fewer than minLastRowFill
     * children keeps its natural widths: with a minimum of 3, a last row of 2 is not stretched.
     */
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        Log.d("test","onLayout");
        int length = rows.size();
        int currentPaddingTop = getPaddingTop();
        for (int index = 0; index < length; index++) {
            Row row = rows.get(index);
            boolean isRowVisible = maxLines < 0 ? true : index < maxLines;
            if (index != length - 1 || row.getViewCount() >= minLastRowFill) {
                row.layoutRow(stretchRows, currentPaddingTop, isRowVisible);
            } else {
                row.layoutRow(false, currentPaddingTop, isRowVisible);
            }
            currentPaddingTop += row.rowHeight;
            currentPaddingTop += verticalSpacing;
        }

        // The dragged view is placed around its stored center instead of in any row.
        if (dragView != null) {
            dragWidth = dragView.getMeasuredWidth();
            dragHeight = dragView.getMeasuredHeight();
            dragView.layout(dragCenterX - dragWidth / 2, dragCenterY - dragHeight / 2, dragCenterX + dragWidth / 2, dragCenterY + dragHeight / 2);
        }

    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // With a drag helper the helper decides whether to intercept, which lets it capture a
        // child a touch started on.
        return dragHelper == null ? super.onInterceptTouchEvent(ev) : dragHelper.shouldInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (dragHelper == null) {
            Logger.logMessage("touch:" + super.onTouchEvent(ev));
            // Without a drag helper the event goes to the superclass.
            return touchDisallowed ? true : super.onTouchEvent(ev);
        } else {
            // Ending a gesture clears the dragged view and lets the parent intercept again. A move
            // blocks parent interception so the drag is not taken away.
            if (interceptViewGroup != null) {
                switch (ev.getAction()) {
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        if (dragView != null) {
                            dragView.setAlpha(1.0f);
                            dragView = null;
                        }
                        interceptViewGroup.requestDisallowInterceptTouchEvent(false);
                        break;
                    case MotionEvent.ACTION_MOVE://拖动时禁止父容器拦截
                        interceptViewGroup.requestDisallowInterceptTouchEvent(true);
                        break;
                }
            }
            try {
                dragHelper.processTouchEvent(ev);
            } catch (Exception e) {//忽略拖动处理中的异常
                e.printStackTrace();
            }
            // Returning true keeps the rest of the gesture coming to the drag helper.
            return true;
        }

    }

    /**
     * Children of one line collected during measure. rowStart is the right edge of the last added
     * child within the inner width, and rowWidth is the width if the candidate were added. With an
     * inner width of 300, spacing 10 and child widths 100, 120 and 90, the row widths go 100, then
     * 230, then 330, which overflows and starts a new row.
     */
    private class Row{
        private int rowWidth;
        private int rowHeight;
        private List<View> children = new ArrayList<View>();
        private int maxWidth;
        private int rowStart;
        public Row(int width){
            // The usable width is the measured width minus the horizontal padding.
            maxWidth = width - getPaddingLeft() - getPaddingRight();
        }

        public int getViewCount() {
            return children.size();
        }

        public boolean tryAddView(View child) {
            boolean canAdd = true;
            if (wouldOverflow(child.getMeasuredWidth())) {
                canAdd = false;
            } else {
                children.add(child);
                rowStart = rowWidth;
                int childHeight = child.getMeasuredHeight();
                // The row height is the height of its tallest child.
                rowHeight = rowHeight >= childHeight ? rowHeight : childHeight;
            }
            return canAdd;
        }

        private boolean wouldOverflow(int childWidth) {
            if (children.size() == 0) {
                rowWidth = rowStart + childWidth;
            } else {
                rowWidth = rowStart + horizontalSpacing + childWidth;
            }
            if (rowWidth > maxWidth) {
                return true;
            } else {
                return false;
            }
        }

        /**
         * With stretching, the space left after rowStart is split evenly by integer division. For
         * 300 - 230 = 70 over two children, each gains 35 and becomes 135 and 155 wide. Each child
         * is then centered vertically in the row.
         */
        public void layoutRow(boolean stretchRows, int currentPaddingTop, boolean visible) {

            //空行不需要布局
            if (children.size() == 0) {
               return;
            }

            int spaceLeft = 0;
            if (stretchRows) {
                spaceLeft = maxWidth - rowStart;
            }
            int mLeft = getPaddingLeft();
            int childCount = children.size();
            int eachWidth = spaceLeft / childCount;
            for (int index = 0; index < childCount; index++) {
                View child = children.get(index);
                int childWidth = child.getMeasuredWidth();
                int childHeight = child.getMeasuredHeight();
                if (stretchRows) {
                    childWidth = childWidth + eachWidth;
                    // The stretched width is written into the layout params, which
                    // relayoutChildren resets to WRAP_CONTENT before it measures again.
                    child.getLayoutParams().width = childWidth;
                    if (eachWidth > 0)
                        child.measure(MeasureSpec.makeMeasureSpec(childWidth, MeasureSpec.EXACTLY),
                                      MeasureSpec.makeMeasureSpec(childHeight, MeasureSpec.EXACTLY));
                }
                // The vertical offset is rounded half up: with rowHeight 40 and childHeight 31,
                // 4.5 + 0.5 gives 5.
                int top = (int) ((rowHeight - childHeight) / 2.0 + 0.5f);
                child.layout(mLeft, top + currentPaddingTop, mLeft + childWidth, currentPaddingTop + top + childHeight);
                if (visible) {
                    child.setVisibility(View.VISIBLE);
                } else {
                    child.setVisibility(View.GONE);
                }
                // The next child starts one spacing after this child's right edge.
                mLeft += horizontalSpacing;
                mLeft += childWidth;
            }
        }
    }

    /**
     * Without a listener the view itself is reordered. With one, only the source and target
     * indices are reported, and the listener must change the children itself. The drag ends in
     * both cases.
     */
    private void moveChild(int source, int target) {
        if (dragListener == null) {
            // bringToFront moved the dragged child to the last index, so it is taken from there and
            // detached before it is added back at the target slot.
            View view = getChildAt(getChildCount() - 1);
            removeView(view);
            addView(view, target);
        } else {
            dragListener.onItemMoved(source, target);
        }
        dragView = null;
    }


    /**
     * Widths go back to WRAP_CONTENT, except for the dragged view if asked, so that stretched
     * widths do not stick. The view is measured within its current size and a layout is requested.
     */
    protected void relayoutChildren(boolean ignoreDragView) {
        int count = getChildCount();
        for (int index = 0; index < count; index++) {
            View child = getChildAt(index);
            if (ignoreDragView && child == dragView) {
                continue;
            }
            child.getLayoutParams().width = LayoutParams.WRAP_CONTENT;
        }

        measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.AT_MOST));

        requestLayout();
    }

    /**
     * The placeholder is requested at capture. onItemMoved receives the capture index and the
     * target index on release. onDragFinished runs about 20 ms after capture, once the dragged
     * view is shown again.
     */
    public interface DragListener {

        View createPlaceholder(View moving);

        void onItemMoved(int fromIndex, int toIndex);

        void onDragFinished(View moving);

    }

    public void setDragListener(DragListener dragListener) {
        this.dragListener = dragListener;
    }

}
