/*
 * Splits a list of input actions into pages of eight and shows each page as a four-column grid in
 * a ViewPager. instantiateItem builds each page's grid from a sublist and tags the grid with its
 * page index. On a tap, it maps the cell back to an index in the full list and calls that action's
 * onClick. It also posts a height change so the pager takes the height from the dimension
 * resource.
 */
package com.netease.bluebox.im.input;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.netease.bluebox.R;
import com.netease.bluebox.im.actions.BaseAction;

import java.util.ArrayList;
import java.util.List;

import unnamed.ActionsAdapter;

public class ActionsPagerAdapter extends PagerAdapter {

    private final Context context;

    private final List<BaseAction> actions;

    private final int pageSize = 8;

    private final int pageCount;

    private final ViewPager viewPager;

    public ActionsPagerAdapter(ViewPager viewPager, List<BaseAction> data) {
        this.context = viewPager.getContext();
        // The list is copied, so later changes to the caller's list don't shift the pages.
        this.actions = new ArrayList<BaseAction>(data);
        this.viewPager = viewPager;
        // Ceiling division: 9 actions give (9 + 7) / 8 = 2 pages, and 0 actions give 0 pages.
        this.pageCount = (data.size() + pageSize - 1) / pageSize;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // 各分页数据 view
        int size = (position + 1) * pageSize > actions.size() ? actions.size() : (position + 1) * pageSize;
        // The end index is capped at the list size: with 9 actions, page 1 covers only index 8,
        // one item.
        List<BaseAction> subActions = actions.subList(position * pageSize, size);

        // 各分页 view 数据适配
        final GridView grid = new GridView(context);
        grid.setAdapter(new ActionsAdapter(context, subActions));

        if(actions.size() >= 0){
            grid.setNumColumns(4);
            // The height is set in a posted Runnable, which runs on the UI thread after
            // instantiateItem returns.
            container.post(new Runnable() {
                @Override
                public void run() {
                    ViewGroup.LayoutParams params = viewPager.getLayoutParams();
                    params.height = context.getResources().getDimensionPixelOffset(R.dimen.message_bottom_function_viewpager_height);
                    viewPager.setLayoutParams(params);
                }
            });
        } else {
            grid.setNumColumns(actions.size());
            container.post(new Runnable() {
                @Override
                public void run() {
                    ViewGroup.LayoutParams params = viewPager.getLayoutParams();
                    params.height = context.getResources().getDimensionPixelOffset(R.dimen.message_bottom_function_viewpager_height)/2;
                    viewPager.setLayoutParams(params);
                }
            });
        }


        grid.setSelector(R.color.transparent);
        grid.setHorizontalSpacing(0);
        grid.setVerticalSpacing(0);
        grid.setGravity(Gravity.CENTER);

        // 指定当前分页值，方便点击回调
        grid.setTag(position);

        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                // 这里的 parent.getTag() 返回的是 instantiateItem 方法里设置的值
                final int index = (Integer) parent.getTag() * pageSize + position;
                // With page tag 1 and cell 3, the index is 1 * 8 + 3 = 11.
                actions.get(index).onClick();
            }
        });

        container.addView(grid);
        return grid;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public int getCount() {
        return pageCount;
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes the pager rebuild every page when notifyDataSetChanged is called.
        return POSITION_NONE;
    }
}
