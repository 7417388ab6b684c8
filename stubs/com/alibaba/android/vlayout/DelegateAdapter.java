// Stand-in for vlayout's DelegateAdapter (com.alibaba.android.vlayout, not served by any registry): one
// RecyclerView adapter made of sub-adapters shown one after another, each section laid out by the
// LayoutHelper its sub-adapter creates (see VirtualLayoutManager).
package com.alibaba.android.vlayout;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * vlayout's DelegateAdapter derives from its VirtualLayoutAdapter; this stub derives straight from
 * RecyclerView.Adapter.
 */
public class DelegateAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /** A sub-adapter: its items form one section, laid out by its LayoutHelper. */
    public static abstract class Adapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

        public abstract LayoutHelper onCreateLayoutHelper();
    }

    /** Where a position falls: the sub-adapter, its helper, the position in it and its item count. */
    static class Section {
        Adapter adapter;
        LayoutHelper helper;
        int local, count;
    }

    private final VirtualLayoutManager layoutManager;
    private final List<Adapter> adapters = new ArrayList<>();
    private final List<LayoutHelper> helpers = new ArrayList<>();
    private final List<RecyclerView.AdapterDataObserver> observers = new ArrayList<>();
    /** Global view type = index here of (sub-adapter, its own view type). */
    private final List<Adapter> typeAdapters = new ArrayList<>();
    private final List<Integer> typeLocal = new ArrayList<>();
    private final Decoration decoration = new Decoration();

    public DelegateAdapter(VirtualLayoutManager layoutManager) {
        this.layoutManager = layoutManager;
        layoutManager.setDelegate(this);
    }

    public void addAdapter(Adapter adapter) {
        final Adapter sub = adapter;
        RecyclerView.AdapterDataObserver observer = new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                changed();
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount) {
                notifyItemRangeChanged(offsetOf(sub) + positionStart, itemCount);
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount, Object payload) {
                notifyItemRangeChanged(offsetOf(sub) + positionStart, itemCount, payload);
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                // Inserts, removes and moves reach the RecyclerView here as a full data-set
                // change, so no item animation runs. vlayout's DelegateAdapter instead passes them
                // on as ranges shifted by the sub-adapter's start position.
                changed();
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                changed();
            }

            @Override
            public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
                changed();
            }
        };
        adapters.add(adapter);
        helpers.add(adapter.onCreateLayoutHelper());
        observers.add(observer);
        adapter.registerAdapterDataObserver(observer);
        changed();
    }

    public void addAdapters(List<? extends Adapter> adapters) {
        for (Adapter adapter : adapters) {
            addAdapter(adapter);
        }
    }

    public void setAdapters(List<? extends Adapter> adapters) {
        for (int i = 0; i < this.adapters.size(); i++) {
            this.adapters.get(i).unregisterAdapterDataObserver(observers.get(i));
        }
        this.adapters.clear();
        helpers.clear();
        observers.clear();
        addAdapters(adapters);
    }

    /** Rows move between sections when a count changes: the whole list is laid out again. */
    private void changed() {
        layoutManager.getSpanSizeLookup().invalidateSpanIndexCache();
        notifyDataSetChanged();
    }

    private int offsetOf(Adapter adapter) {
        int offset = 0;
        for (Adapter a : adapters) {
            if (a == adapter) {
                break;
            }
            offset += a.getItemCount();
        }
        return offset;
    }

    Section findSection(int position) {
        if (position < 0) {
            return null;
        }
        int start = 0;
        for (int i = 0; i < adapters.size(); i++) {
            int count = adapters.get(i).getItemCount();
            if (position < start + count) {
                Section section = new Section();
                section.adapter = adapters.get(i);
                section.helper = helpers.get(i);
                section.local = position - start;
                section.count = count;
                return section;
            }
            start += count;
        }
        return null;
    }

    @Override
    public int getItemCount() {
        int count = 0;
        for (Adapter adapter : adapters) {
            count += adapter.getItemCount();
        }
        return count;
    }

    @Override
    public int getItemViewType(int position) {
        Section section = findSection(position);
        int local = section.adapter.getItemViewType(section.local);
        for (int i = 0; i < typeAdapters.size(); i++) {
            if (typeAdapters.get(i) == section.adapter && typeLocal.get(i) == local) {
                return i;
            }
        }
        typeAdapters.add(section.adapter);
        typeLocal.add(local);
        return typeAdapters.size() - 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return typeAdapters.get(viewType).onCreateViewHolder(parent, typeLocal.get(viewType));
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Section section = findSection(position);
        section.adapter.onBindViewHolder(holder, section.local);
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        // Here margins, padding and background come from this item decoration. In vlayout the
        // layout helpers apply them while laying out, and a background is a view of its own.
        recyclerView.addItemDecoration(decoration);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        recyclerView.removeItemDecoration(decoration);
    }

    /** Margins, padding and gaps of each section as item insets; its background colour behind it. */
    private class Decoration extends RecyclerView.ItemDecoration {

        private final Paint paint = new Paint();

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            Section section = findSection(parent.getChildAdapterPosition(view));
            if (section == null) {
                outRect.set(0, 0, 0, 0);
                return;
            }
            int width = parent.getWidth() - parent.getPaddingLeft() - parent.getPaddingRight();
            section.helper.getItemOffsets(outRect, view, section.local, section.count, width);
        }

        @Override
        public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
            for (LayoutHelper helper : helpers) {
                if (helper.bgColor == 0) {
                    continue;
                }
                int top = Integer.MAX_VALUE, bottom = Integer.MIN_VALUE;
                for (int i = 0; i < parent.getChildCount(); i++) {
                    View child = parent.getChildAt(i);
                    Section section = findSection(parent.getChildAdapterPosition(child));
                    if (section == null || section.helper != helper) {
                        continue;
                    }
                    int childTop = layoutManager.getDecoratedTop(child);
                    int childBottom = layoutManager.getDecoratedBottom(child);
                    if (helper.isFirstRow(section.local)) {
                        childTop += helper.marginTop;
                    }
                    if (helper.isLastRow(section.local, section.count)) {
                        childBottom -= helper.marginBottom;
                    }
                    top = Math.min(top, childTop);
                    bottom = Math.max(bottom, childBottom);
                }
                if (top < bottom) {
                    paint.setColor(helper.bgColor);
                    canvas.drawRect(parent.getPaddingLeft() + helper.marginLeft, top,
                            parent.getWidth() - parent.getPaddingRight() - helper.marginRight, bottom, paint);
                }
            }
        }
    }
}
