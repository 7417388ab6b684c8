/*
 * Shows recruiting text fetched from the "recruit" documents. On a response it stores any
 * config_doc items into PrefCache, using the same rank-to-key mapping as InteractWithYoActivity.
 * It then shows the first returned item's content as HTML with clickable links, and its title when
 * the title is not empty. The views keep their layout defaults until the response arrives.
 */
package com.netease.bluebox.activity;

import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import com.netease.bluebox.AppContext;
import com.netease.bluebox.R;
import com.netease.bluebox.api.ApiService;
import com.netease.bluebox.api.ListResponse;

import java.util.HashMap;
import java.util.Map;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

import unnamed.ActivityErrorReporter;
import unnamed.CommonUtils;
import unnamed.NoticeItem;
import unnamed.PrefCache;
import unnamed.VectorDrawableUtils;

public class JoinUsActivity extends SecondaryBaseActivity {
    private TextView contentText;
    private TextView titleText;

    @Override
    protected String getPageName() {
        return "JoinUs";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_join_us);
        initAppBar(R.id.activity_setting_appbar, VectorDrawableUtils.getTintedVector(R.drawable.icon_72_goback, R.color.ColorIconSecondary), "加入我们", null, null, null, null);

        appBarIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        contentText = (TextView)findViewById(R.id.join_us_text);
        // Uses the app-wide default typeface for the body text.
        contentText.setTypeface(AppContext.getInstance().defaultTypeface);
        // LinkMovementMethod is what makes links in the spanned HTML respond to taps.
        contentText.setMovementMethod(LinkMovementMethod.getInstance());
        titleText = (TextView)findViewById(R.id.join_us_title);

        fetchDocuments("recruit");
    }

    private void fetchDocuments(String position) {
        // If the API returns no observable, nothing is fetched and the views keep their layout
        // defaults.
        Observable<ListResponse<NoticeItem>> observable = ApiService.getInstance().api.getDocumentsByPosition(position);
        if (observable != null) {

            // The request runs on the io scheduler and its result is delivered on the main thread,
            // so the views can be set directly; errors go to ActivityErrorReporter.
            observable.subscribeOn(Schedulers.io())
                    .unsubscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Action1<ListResponse<NoticeItem>>() {
                        @Override
                        public void call(ListResponse<NoticeItem> wrapper) {
                            handleResponse(wrapper);
                        }

                        public void handleResponse(ListResponse<NoticeItem> data) {
                            if (data != null && data.data != null) {
                                Map<String, String> entries = new HashMap<>();
                                for (NoticeItem item : data.data) {
                                    // This rank table must stay in step with
                                    // InteractWithYoActivity.fetchConfig, since both write the
                                    // same PrefCache keys.
                                    if ("config_doc".equals(item.position)) {
                                        if (item.rank == 0) {
                                            entries.put("social_qq_group", item.content);
                                        } else if (item.rank == 1) {
                                            entries.put("social_wechat", item.content);
                                        } else if (item.rank == 2) {
                                            entries.put("social_weibo", item.content);
                                        } else if (item.rank == 3) {
                                            entries.put("recommend_hint", item.content);
                                        } else if (item.rank == 4) {
                                            entries.put("recommend_game_title", item.title);
                                            entries.put("recommend_game_content", item.content);
                                        } else if (item.rank == 5) {
                                            entries.put("recommend_subject_title", item.title);
                                            entries.put("recommend_subject_content", item.content);
                                        } else if (item.rank == 6) {
                                            entries.put("recommend_suggest_title", item.title);
                                            entries.put("recommend_suggest_content", item.content);
                                        } else if(item.rank == 7) {
                                            entries.put("invite_template", item.content);
                                        }else if(item.rank == 8) {
                                            entries.put("social_qq_group_key", item.content);
                                        }
                                    }
                                }
                                PrefCache.putAppAll(entries);

                                // The first item is shown whatever its position or rank, so it may
                                // also be one of the config_doc items stored above. An empty list
                                // leaves both views unchanged.
                                if (data.data.size() > 0) {
                                    NoticeItem item = data.data.get(0);
                                    // SPANNABLE keeps the HTML spans in a form that
                                    // LinkMovementMethod can act on.
                                    contentText.setText(Html.fromHtml(item.content), TextView.BufferType.SPANNABLE);
                                    // An empty title hides the title view completely instead of
                                    // leaving a blank line.
                                    if (!CommonUtils.isEmpty(item.title)) {
                                        titleText.setText(item.title);
                                        titleText.setVisibility(View.VISIBLE);
                                    } else {
                                        titleText.setVisibility(View.GONE);
                                    }
                                }
                            }
                        }
                    }, new ActivityErrorReporter(this));
        }
    }
}
