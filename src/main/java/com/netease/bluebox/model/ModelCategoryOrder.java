/*
 * Tracks which of three sort options a game list uses, mapping each display label to the sort key
 * sent in requests. The constructor selects the first label as the default. update switches the
 * selection, and the change flag it sets stays true until init clears it.
 */
package com.netease.bluebox.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ModelCategoryOrder implements Serializable {
    private Map<String, String> mDataOrderMap = new HashMap<>();
    public List<String> mOrderDisplayList = new ArrayList<>();//显示的排序类型，只需要3种

    public String mOrderDisplay;//当前排序
    public String mGameRequestSort;
    private boolean mIsChange = false;

    public ModelCategoryOrder() {
        mDataOrderMap.put("按新鲜度 (默认)", "publish_time");
        mDataOrderMap.put("按评分", "_score");
        mDataOrderMap.put("按下载量", "download_count");

        mOrderDisplayList.add("按新鲜度 (默认)");
        mOrderDisplayList.add("按评分");
        mOrderDisplayList.add("按下载量");

        mOrderDisplay = mOrderDisplayList.get(0);
        mGameRequestSort = mDataOrderMap.get(mOrderDisplay);
    }

    public ModelCategoryOrder init() {//重置
        mIsChange = false;
        return this;
    }

    /**
     * gameListOrder must not be null. Only a different label sets the flag and looks up the key;
     * for example, passing the second label sets mGameRequestSort to "_score". A label not in the
     * map leaves the key null.
     */
    public void update(String gameListOrder) {
        if (!gameListOrder.equals(mOrderDisplay)) {
            mIsChange = true;
            mOrderDisplay = gameListOrder;
            mGameRequestSort = mDataOrderMap.get(mOrderDisplay);
        }
    }

    public boolean isChange() {
        return mIsChange;
    }

    public boolean isDefault() {
        return mOrderDisplay.equals(mOrderDisplayList.get(0));
    }

}
