/*
 * Base for the search result tabs. A subclass inflates its layout, calls initViews to bind the
 * shared list, blank layout and loading view, and supplies loadData and canLoadMore. The host
 * calls search with a keyword. A new non-empty keyword runs at once when the fragment is visible,
 * and otherwise waits for onResume. performSearch shows the loading view, hides the blank layout
 * and requests a reset load.
 */
package com.netease.bluebox.boxsearch;

import android.support.v7.widget.LinearLayoutManager;
import android.text.TextUtils;
import android.view.View;

import com.netease.bluebox.R;
import com.netease.bluebox.fragment.BaseFragment;
import com.netease.bluebox.view.KzBlankView;
import com.netease.bluebox.view.XRecyclerView;
import com.netease.ypw.android.business.view.LoadingView;

import unnamed.LoadMoreHelper;

public abstract class BaseSearchFragment extends BaseFragment {
  protected XRecyclerView recyclerView;
  protected KzBlankView blankView;
  protected View blankLayout;
  protected String keyword;
  /**
   * Set by search when the fragment is not visible, and cleared by performSearch once the load has
   * started.
   */
  private boolean pendingSearch = false;
  protected LoadingView loadingView;

  @Override
  public void onResume() {
    super.onResume();
    // Runs a search that was queued while the fragment was hidden.
    if (pendingSearch) {
      performSearch();
    }
  }

  protected void initViews(View view) {
    recyclerView = (XRecyclerView) view.findViewById(R.id.recyclerview);
    blankView = (KzBlankView) view.findViewById(R.id.blank);
    blankLayout = view.findViewById(R.id.blank_layout);
    loadingView = (LoadingView) view.findViewById(R.id.loading);
    // 点击空布局区域不应该有任何操作
    blankLayout.setFocusable(true);
    blankLayout.setClickable(true);

    loadingView.setBgColor(R.color.ColorBgCard);
    loadingView.setFullScreen(true);
    loadingView.setOnLoadListener(new LoadMoreHelper.OnLoadListener() {
      @Override
      public void onLoad() {
        // Retry from the loading view reloads the current keyword with reset false. With no
        // keyword it only hides the view.
        if (!TextUtils.isEmpty(keyword)) {
          loadingView.startLoadingWithText("");
          loadData(keyword, false);
        } else {
          loadingView.hide();
        }
      }
    });
    recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
    // When paging is off, bottom refresh is disabled, so loadData is reached only from
    // performSearch and the retry above.
    if (canLoadMore()) {
      recyclerView.setOnBottomRefreshListener(new XRecyclerView.OnBottomRefreshListener() {
        @Override
        public void onBottomRefresh() {
          loadData(keyword, false);
        }
      });
    } else {
      recyclerView.setBottomRefreshable(false);
    }
  }

  protected abstract boolean canLoadMore();

  public void search(String keyword) {
    // An empty keyword, or the same one again, is ignored. For example, searching "abc" twice
    // loads only once, which also makes repeated calls from the host harmless.
    if (!TextUtils.isEmpty(keyword) && !keyword.equals(BaseSearchFragment.this.keyword)) {
      this.keyword = keyword;
      if (isVisible()) {
        performSearch();
      } else {
        pendingSearch = true;
      }
    }
  }

  private void performSearch() {
    loadingView.startLoadingWithText("");
    blankLayout.setVisibility(View.GONE);
    loadData(keyword, true);
    pendingSearch = false;
  }

  /**
   * 加载数据
   *
   * @param reset 是否替换上一次的结果
   */
  protected abstract void loadData(String keyword, boolean reset);

  protected void showBlankText(String text) {
    blankView.setText(text);
    blankLayout.setVisibility(View.VISIBLE);
  }

  protected void showBlankMultiText(String text) {
    blankView.setMultiText(text);
    blankLayout.setVisibility(View.VISIBLE);
  }
}
