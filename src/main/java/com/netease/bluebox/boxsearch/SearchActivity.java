/*
 * Search screen that shows a history list until the first search and then a pager with two result
 * tabs. A non-empty keyword, typed into the banner or tapped in the history, hides the history and
 * shows the results. It is moved to the top of a five-entry history saved through
 * SearchHistoryStore and passed to the fragment of the selected tab. Switching tabs passes the
 * last keyword to the newly selected fragment when that fragment is visible. The pager adapter
 * swaps in fragments restored by the fragment manager, so currentFragment and fragments refer to
 * live instances.
 */
package com.netease.bluebox.boxsearch;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.netease.bluebox.R;
import com.netease.bluebox.view.KzTextView;
import com.netease.bluebox.view.SearchBannerView;
import com.netease.bluebox.view.SlidingTabLayout;
import com.netease.ypw.android.business.activity.BaseActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import unnamed.SearchHistoryStore;

public class SearchActivity extends BaseActivity {
  private SearchBannerView searchBanner;
  private View historyLayout;
  private ListView historyList;
  private View clearHistoryButton;
  private View resultLayout;
  private SlidingTabLayout tabLayout;
  private ViewPager viewPager;
  private BaseSearchFragment currentFragment;
  private HistoryAdapter historyAdapter;
  private ArrayList<String> historyItems;
  /**
   * The index matches the tab position: 0 is the role search and 1 is the box user search.
   */
  private List<BaseSearchFragment> fragments = new ArrayList<>(2);
  /**
   * The last submitted keyword, replayed to a tab when the user switches to it.
   */
  private String keyword;

  @Override
  public String getScreenName() {
    return "BindGameAccount";
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_search);
    searchBanner = (SearchBannerView) findViewById(R.id.titlebar);
    historyLayout = findViewById(R.id.history_layout);
    historyList = (ListView) findViewById(R.id.history);
    clearHistoryButton = findViewById(R.id.clear_history_wrapper);
    resultLayout = findViewById(R.id.result_layout);
    tabLayout = (SlidingTabLayout) findViewById(R.id.tab);
    viewPager = (ViewPager) findViewById(R.id.pager);
    initViews();
  }

  private void initViews() {
    searchBanner.setSearchHint("请输入游戏昵称、角色id或盒子昵称");
    searchBanner.setSearchText("");
    resultLayout.setVisibility(View.GONE);
    searchBanner.setSearchListener(new SearchBannerView.SearchListener() {
      @Override
      public void onBack() {
        SearchActivity.this.onBackPressed();
      }

      @Override
      public void onTextChanged(String keyword) {

      }

      @Override
      public void onSearch(String keyword) {
        // An empty submission does nothing and leaves the history visible.
        if (!keyword.isEmpty()) {
          SearchActivity.this.search(keyword);
        }
      }
    });
    fragments.add(new SearchGameRoleFragment());
    fragments.add(new SearchBoxUserFragment());
    currentFragment = fragments.get(0);
    final SearchPagerAdapter pagerAdapter = new SearchPagerAdapter(getSupportFragmentManager());
    viewPager.setAdapter(pagerAdapter);
    viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
      @Override
      public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

      }

      @Override
      public void onPageScrollStateChanged(int state) {

      }

      @Override
      public void onPageSelected(int position) {
        currentFragment = fragments.get(position);
        // Only a visible fragment receives the keyword here. A fragment that already searched it
        // does nothing, because its search compares against its stored keyword.
        if (!TextUtils.isEmpty(keyword) && currentFragment.isVisible()) {
          currentFragment.search(keyword);
        }
      }
    });
    tabLayout.setupWithViewPager(viewPager);

    historyItems = new ArrayList<>();
    // A null result means nothing is stored yet, so the history starts empty.
    String[] s = SearchHistoryStore.loadArray("bind_history", "bind_split");
    if (s != null) {
      historyItems.addAll(Arrays.asList(s));
    }
    clearHistoryButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Clearing empties the list, refreshes the rows and deletes the stored entry. If the list
        // is already empty, nothing happens.
        if (!historyItems.isEmpty()) {
          historyItems.clear();
          historyAdapter.notifyDataSetChanged();
          SearchHistoryStore.remove("bind_history");
        }
      }
    });

    // history list
    historyAdapter = new HistoryAdapter();
    historyList.setAdapter(historyAdapter);
  }

  /**
   * Moves the item to the front, drops any earlier copy and keeps at most five entries, then saves
   * and refreshes. For example, adding b to [a,b,c] gives [b,a,c]. Adding f to [a,b,c,d,e] gives
   * [f,a,b,c,d]. If the item is already first, the method returns without saving.
   */
  private void addToHistory(String item) {
    if (!historyItems.isEmpty()) {
      if (historyItems.get(0).equals(item)) {
        return;
      }
      for (String s : historyItems) {
        if (s.equals(item)) {
          // The loop breaks right after the removal, so the for-each iterator is never advanced
          // over the changed list.
          historyItems.remove(item);
          break;
        }
      }
    }

    historyItems.add(0, item);
    // Cuts entries from index 5 on, which leaves the newest five.
    while (historyItems.size() > 5) {
      historyItems.remove(5);
    }
    SearchHistoryStore.saveList("bind_history", historyItems, "bind_split");
    historyAdapter.notifyDataSetChanged();
  }

  private void search(String keyword) {
    resultLayout.setVisibility(View.VISIBLE);
    historyLayout.setVisibility(View.GONE);
    // The history is updated before the fragment is asked to search, so a keyword the fragment
    // ignores as a repeat still moves to the top.
    addToHistory(keyword);
    this.keyword = keyword;
    currentFragment.search(keyword);
  }

  class SearchPagerAdapter extends FragmentPagerAdapter {
    private SearchPagerAdapter(FragmentManager fm) {
      super(fm);
    }

    @Override
    public Fragment getItem(int position) {
      return fragments.get(position);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
      // After a recreation the manager hands back the fragment it restored instead of getItem's;
      // that one takes its place.
      BaseSearchFragment fragment = (BaseSearchFragment) super.instantiateItem(container, position);
      // If currentFragment pointed at the instance being replaced, it is moved to the one the
      // manager returned, so later searches reach the fragment on screen.
      if (currentFragment == fragments.get(position)) {
        currentFragment = fragment;
      }
      fragments.set(position, fragment);
      return fragment;
    }

    @Override
    public int getCount() {
      return fragments == null ? 0 : fragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
      // Titles exist for tabs 0 and 1; any other position gets an empty title.
      return position == 0 ? "游戏昵称" : position == 1 ? "盒子账号" : "";
    }
  }

  class HistoryAdapter extends BaseAdapter {
    private HistoryAdapter() {
    }

    @Override
    public int getCount() {
      return historyItems == null ? 0 : historyItems.size();
    }

    @Override
    public Object getItem(int position) {
      return historyItems.get(position);
    }

    @Override
    public long getItemId(int position) {
      return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      HistoryViewHolder holder;
      if (convertView == null) {
        holder = new HistoryViewHolder();
        convertView = View.inflate(SearchActivity.this, R.layout.search_history_item, null);
        holder.textView = (KzTextView) convertView.findViewById(R.id.text);
        convertView.setTag(holder);
      } else {
        holder = (HistoryViewHolder) convertView.getTag();
      }
      final String item = historyItems.get(position);
      holder.textView.setText(item);
      // The listener is set again on every bind, so a recycled row searches its current item. It
      // also puts the item into the banner's text field.
      convertView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          searchBanner.setSearchText(item);
          SearchActivity.this.search(item);
        }
      });
      return convertView;
    }

    class HistoryViewHolder {
      KzTextView textView;
    }
  }
}
