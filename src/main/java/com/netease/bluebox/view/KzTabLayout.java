/*
 * Keeps every tab label in the app's default typeface. After either addTab overload lets TabLayout
 * build the tab view, the whole child tree is walked again, and each TextView found gets the
 * typeface held by AppContext.
 */
package com.netease.bluebox.view;

import android.content.Context;
import android.support.design.widget.TabLayout;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.netease.bluebox.AppContext;

public class KzTabLayout extends TabLayout {
    public KzTabLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public KzTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public KzTabLayout(Context context) {
        super(context);
    }

    @Override
    public void addTab(TabLayout.Tab tab, boolean setSelected) {
        super.addTab(tab, setSelected);
        // Re-walks all tabs, not just the new one, so earlier tabs are styled again on every add.
        applyTypefaceToChildren(this);
    }

    @Override
    public void addTab(Tab tab, int position, boolean setSelected) {
        super.addTab(tab, position, setSelected);
        applyTypefaceToChildren(this);
    }

    private void applyTypefaceToChildren(ViewGroup parent) {
        int count = parent.getChildCount();

        for (int i = 0; i < count; i++) {
            View child = parent.getChildAt(i);
            // Depth-first: TextViews are styled directly, other ViewGroups are searched
            // recursively, and leaf views of other kinds are skipped.
            if (child instanceof TextView) {
                ((TextView) child).setTypeface(AppContext.getInstance().defaultTypeface);
            } else if (child instanceof ViewGroup) {
                applyTypefaceToChildren((ViewGroup) child);
            }
        }
    }
}
