/*
 * A search screen for one of three kinds of item, picked by the "type" extra (1, 2 or 3), with
 * hint text, title and result fragment to match. Typing in the banner sends each text change to
 * the tip view as suggestions of the same type. Submitting, or choosing a tip, goes through
 * search(), which hides the tips and the result layout and hands the query to the fragment. The
 * activity is started for a result, so the caller gets a result back through the request code.
 */
package com.netease.bluebox.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.netease.bluebox.R;
import com.netease.bluebox.fragment.InnerSearchBaseFragment;
import com.netease.bluebox.fragment.InnerSearchGameFragment;
import com.netease.bluebox.fragment.InnerSearchTeamFragment;
import com.netease.bluebox.fragment.InnerSearchUserFragment;
import com.netease.bluebox.view.SearchBannerView;
import com.netease.bluebox.view.SearchTipView;

public class InnerSearchActivity extends BaseActivity {
    private SearchBannerView searchBanner;
    private SearchTipView tipView;
    private View resultLayout;

    private InnerSearchBaseFragment fragment;
    /**
     * Set from the "type" extra, with 1 as the default when the extra is missing. It is read again
     * in every text-change callback.
     */
    private int searchType;
    private boolean hasSearched;

    @Override
    protected String getPageName() {
        return "InnerSearch";
    }

    public static void start(Activity activity, int type, int requestCode) {
        Intent intent = new Intent(activity, InnerSearchActivity.class);
        intent.putExtra("type", type);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inner_search);

        hasSearched = false;
        searchType = getIntent().getIntExtra("type", 1);
        searchBanner = (SearchBannerView) findViewById(R.id.titlebar);
        tipView = (SearchTipView) findViewById(R.id.tip_wrapper);
        resultLayout = findViewById(R.id.layout2);
        TextView titleText = (TextView)findViewById(R.id.textView);

        // Any value other than 1, 2 or 3 triggers onBackPressed.
        if (searchType == 1) {
            searchBanner.setSearchHint("搜索你想提到的游戏");
            titleText.setText("近期最热");
        } else if (searchType == 2) {
            searchBanner.setSearchHint("搜索需要@的用户");
            titleText.setText("可能会@的用户");
        } else if (searchType == 3) {
            searchBanner.setSearchHint("搜索小组");
            titleText.setText("搜索小组");
        } else {
            onBackPressed();
        }

        // The banner drives everything: back closes the screen, each edit asks for suggestions,
        // and submit runs the full search.
        searchBanner.setSearchListener(new SearchBannerView.SearchListener() {
            @Override
            public void onBack() {
                onBackPressed();
            }

            @Override
            public void onTextChanged(String text) {
                // Sends the current type along with the text, so suggestions match the kind of
                // item being searched.
                if (searchType == 1) {
                    tipView.search(text, 1);
                } else if (searchType == 2) {
                    tipView.search(text, 2);
                } else if (searchType == 3) {
                    tipView.search(text, 3);
                }
            }

            @Override
            public void onSearch(String text) {
                search(text);
            }
        });

        // Picking a suggestion first copies it into the banner, so the field shows what was
        // searched, then searches it.
        tipView.setOnTipSelectedListener(new SearchTipView.TipSelectedListener() {
            @Override
            public void onTipSelected(String text) {
                searchBanner.setSearchText(text);
                search(text);
            }
        });

        // Builds the result fragment that matches the type and puts it in R.id.container; search()
        // forwards queries to this fragment.
        if (searchType == 1) {
            fragment = new InnerSearchGameFragment();
        } else if (searchType == 2) {
            fragment = new InnerSearchUserFragment();
        } else if (searchType == 3) {
            fragment = new InnerSearchTeamFragment();
        } else {
            onBackPressed();
        }
        getSupportFragmentManager().beginTransaction().add(R.id.container, fragment).commit();
    }

    /**
     * Public so that code holding a reference to this activity can hide the result layout.
     */
    public void hideResults() {
        resultLayout.setVisibility(View.GONE);
    }

    /**
     * Null or empty text is ignored, because TextUtils.isEmpty treats both as empty. Otherwise the
     * tip view is cancelled and hidden and the result layout is hidden.
     */
    private void search(String text) {
        if (!TextUtils.isEmpty(text)) {
            tipView.cancel();
            tipView.setVisibility(View.GONE);
            resultLayout.setVisibility(View.GONE);
            // hasSearched goes from false to true on the first non-empty search and stays true.
            if (!hasSearched) {
                hasSearched = true;
            }
            if (fragment != null) {
                fragment.search(text);
            }
        }
    }
}
