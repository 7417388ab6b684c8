// Stand-in for vlayout's LayoutHelper (com.alibaba.android.vlayout, not served by any registry): how one
// section of a DelegateAdapter is laid out: its columns, margins (outside its background), padding
// (inside it), background colour and item elevation.
package com.alibaba.android.vlayout;

import android.graphics.Rect;
import android.support.v4.view.ViewCompat;
import android.view.View;

/**
 * vlayout keeps margins and padding in MarginLayoutHelper and the background colour in
 * BaseLayoutHelper. This stub holds all of them on LayoutHelper itself.
 */
public abstract class LayoutHelper {

    int marginLeft, marginTop, marginRight, marginBottom;
    int paddingLeft, paddingTop, paddingRight, paddingBottom;
    int bgColor;
    float elevation = Float.NaN;

    /** Columns of this section. */
    protected abstract int getColumns();

    /** Whether a short last row is stretched to the full width. */
    protected boolean isAutoExpand() {
        return true;
    }

    protected int getHGap() {
        return 0;
    }

    protected int getVGap() {
        return 0;
    }

    public void setMargin(int left, int top, int right, int bottom) {
        marginLeft = left;
        marginTop = top;
        marginRight = right;
        marginBottom = bottom;
    }

    public void setMarginLeft(int marginLeft) {
        this.marginLeft = marginLeft;
    }

    public void setMarginTop(int marginTop) {
        this.marginTop = marginTop;
    }

    public void setMarginRight(int marginRight) {
        this.marginRight = marginRight;
    }

    public void setMarginBottom(int marginBottom) {
        this.marginBottom = marginBottom;
    }

    public void setPadding(int left, int top, int right, int bottom) {
        paddingLeft = left;
        paddingTop = top;
        paddingRight = right;
        paddingBottom = bottom;
    }

    public void setBgColor(int bgColor) {
        this.bgColor = bgColor;
    }

    public void setElevation(float elevation) {
        this.elevation = elevation;
    }

    /** Cells of the row holding item local: a short last row is split evenly when auto-expanding. */
    private int rowCells(int local, int count) {
        int columns = Math.max(1, getColumns());
        int rowStart = local / columns * columns;
        return isAutoExpand() && isLastRow(local, count) ? count - rowStart : columns;
    }

    /** Spans (of totalSpans in a row) taken by item local of count. */
    int getSpanSize(int local, int count, int totalSpans) {
        int cells = rowCells(local, count);
        int column = local % Math.max(1, getColumns());
        // the last item of the section takes the rest of its row, so the next section starts a new row;
        // without auto-expand its view keeps one cell's width (see getItemOffsets)
        int last = local == count - 1 ? cells : column + 1;
        return last * totalSpans / cells - column * totalSpans / cells;
    }

    boolean isFirstRow(int local) {
        return local < Math.max(1, getColumns());
    }

    boolean isLastRow(int local, int count) {
        int columns = Math.max(1, getColumns());
        return local / columns == (count - 1) / columns;
    }

    /** Insets of item local (of count) in a row of width (without the RecyclerView's padding). */
    void getItemOffsets(Rect outRect, View view, int local, int count, int width) {
        int cells = rowCells(local, count);
        int column = local % Math.max(1, getColumns());
        int left = marginLeft + paddingLeft;
        int right = marginRight + paddingRight;
        int hGap = getHGap();
        if (width > 0) {
            float cell = (width - left - right - (cells - 1) * hGap) / (float) cells;
            float start = left + column * (cell + hGap);
            float slotStart = column * width / (float) cells;
            float slotEnd = local == count - 1 ? width : (column + 1) * width / (float) cells;
            outRect.left = Math.round(start - slotStart);
            outRect.right = Math.round(slotEnd - start - cell);
        } else {
            outRect.left = column == 0 ? left : 0;
            outRect.right = column == cells - 1 ? right : 0;
        }
        outRect.top = isFirstRow(local) ? marginTop + paddingTop : getVGap();
        outRect.bottom = isLastRow(local, count) ? marginBottom + paddingBottom : 0;
        if (!Float.isNaN(elevation)) {
            ViewCompat.setElevation(view, elevation);
        }
    }
}
