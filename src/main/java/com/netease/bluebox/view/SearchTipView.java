/*
 * A suggestion dropdown. search cancels any pending request, hides the view for an empty keyword
 * and otherwise requests suggestions for the keyword and a type. The response arrives on the main
 * thread, replaces the list read by SuggestionAdapter, and shows or hides the view. Tapping a row
 * reports its text through TipSelectedListener. The subscription field holds the latest request so
 * a newer search or cancel can drop it.
 */
package com.netease.bluebox.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.netease.bluebox.R;
import com.netease.bluebox.api.ApiService;
import com.trello.rxlifecycle.components.support.RxAppCompatActivity;

import java.util.List;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

import unnamed.Logger;
import unnamed.SuggestResult;

public class SearchTipView extends FrameLayout {

    /**
     * Replaced as a whole by each response. It is null until the first one arrives, and the
     * adapter treats null as empty.
     */
    private List<String> suggestions;
    /**
     * Kept from the last non-empty search and passed to each row along with the suggestion text.
     */
    private String keyword;
    private TipSelectedListener listener;
    private SuggestionAdapter adapter;
    private Subscription subscription;

    public SearchTipView(Context context) {
        super(context);
        initViews(context);
    }

    public SearchTipView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    private void initViews(Context context) {
        LayoutInflater.from(context).inflate(R.layout.search_tip_view, this);
        ListView listView = (ListView) findViewById(R.id.listview);
        adapter = new SuggestionAdapter();
        listView.setAdapter(adapter);
    }

    public void setOnTipSelectedListener(TipSelectedListener listener) {
        this.listener = listener;
    }

    public void search(String keyword, int type) {
        // Unsubscribing first stops a result for an older keyword from overwriting the list after
        // a newer search starts.
        if (subscription != null) {
            subscription.unsubscribe();
        }
        // clear tips
        if (TextUtils.isEmpty(keyword)) {
            // The list is kept. The view shows again only after a later non-empty search gets a
            // non-empty result.
            setVisibility(GONE);
        } else {
            this.keyword = keyword;
            fetchSuggestions(keyword, type);
        }
    }

    public void fetchSuggestions(String keyword, int type) {
        Observable<SuggestResult> result = null;
        // Types 1 and 2 pass their own number and type 3 passes "5". Any other type returns
        // without a request.
        if (type == 1) {
            result = ApiService.getInstance().api.getSuggest(keyword, String.valueOf(1));
        } else if (type == 2) {
            result = ApiService.getInstance().api.getSuggest(keyword, String.valueOf(2));
        } else if (type == 3) {
            result = ApiService.getInstance().api.getSuggest(keyword, String.valueOf(5));
        } else
            return;
        // Requests are made only when the host is an RxAppCompatActivity. In any other context
        // nothing happens, and subscription is left as it was.
        if (getContext() instanceof RxAppCompatActivity) {
            RxAppCompatActivity activity = (RxAppCompatActivity) getContext();
            // delay holds each result for 1000 ms, so a search within that second unsubscribes and
            // drops it. Subscribing happens on the io scheduler, results arrive on the main thread
            // where views can be touched, and bindToLifecycle ends the subscription with the
            // activity.
            subscription = result.delay(1000, TimeUnit.MILLISECONDS)
                    .subscribeOn(Schedulers.io())
                    .unsubscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .compose(activity.bindToLifecycle())
                    .subscribe(new Action1<SuggestResult>() {
                                   @Override
                                   public void call(SuggestResult suggestResult) {
                                       onResult(suggestResult);
                                   }

                                   public void onResult(SuggestResult result) {
                                       suggestions = result.getSearchTerms();
                                       adapter.notifyDataSetChanged();
                                       // Visibility follows the new result: null or empty hides
                                       // the view, and anything else shows it.
                                       if (suggestions == null || suggestions.isEmpty()) {
                                           setVisibility(GONE);
                                       } else {
                                           setVisibility(VISIBLE);
                                       }
                                   }
                               }, new Action1<Throwable>() {
                                   @Override
                                   public void call(Throwable throwable) {
                                       onError(throwable);
                                   }

                                   // Errors are only logged. The view's visibility and the current
                                   // list stay as they were.
                                   public void onError(Throwable error) {
                                       Logger.error("error:" + error.toString());
                                   }
                               }
                    );
        }
    }

    /**
     * Drops a pending result without hiding the view or clearing the list.
     */
    public void cancel() {
        if (subscription != null) {
            subscription.unsubscribe();
        }
    }

    public interface TipSelectedListener {
        void onTipSelected(String tip);
    }

    class SuggestionAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Zero rows until a result has arrived.
            return suggestions == null ? 0 : suggestions.size();
        }

        @Override
        public Object getItem(int position) {
            return suggestions.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Rows are recycled through a ViewHolder stored as the view's tag, so findViewById
            // runs only when a row is first inflated.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.search_tip_item, null);
                holder.text = (KzTextView) convertView.findViewById(R.id.text);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            final String suggestion = suggestions.get(position);
            holder.text.setText(suggestion, keyword);
            // The listener is set on every bind, so a recycled row reports the suggestion it shows
            // now, not the one it was inflated for.
            convertView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onTipSelected(suggestion);
                    }
                }
            });
            return convertView;
        }

        class ViewHolder {
            KzTextView text;
        }
    }
}
