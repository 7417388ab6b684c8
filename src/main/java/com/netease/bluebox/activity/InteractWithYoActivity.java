/*
 * Shows three social contact labels read from PrefCache. It fetches the "social_account" documents
 * when the group value is not cached yet. fetchConfig maps each config_doc item by its rank to a
 * PrefCache key, stores them all, then calls refreshLabels again. The group button opens a join
 * deep link built from a cached key, the two other buttons copy cached values to the clipboard,
 * and the join-us row opens JoinUsActivity.
 */
package com.netease.bluebox.activity;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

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
import unnamed.ToastUtils;
import unnamed.VectorDrawableUtils;

public class InteractWithYoActivity extends SecondaryBaseActivity {
    private ImageView backButton;
    private TextView qqInfoText;
    private TextView qqCopyText;
    private TextView wechatInfoText;
    private TextView wechatCopyText;
    private TextView weiboInfoText;
    private TextView weiboCopyText;
    private View joinUsView;

    @Override
    protected String getPageName() {
        return "InteractWithYo";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_yo_interact);
        initAppBar(R.id.activity_yo_interact_appbar, VectorDrawableUtils.getTintedVector(R.drawable.icon_72_goback, R.color.ColorIconSecondary),
                "和Yo仔互动", null, null, null, null);
        // appBarIcon is the icon view that initAppBar has just set up, so this must come after
        // that call.
        backButton = appBarIcon;
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        qqInfoText = (TextView)findViewById(R.id.setting_qq_info);
        qqCopyText = (TextView)findViewById(R.id.setting_qq_copy);
        // The group row uses the deep-link listener, not the copy listener; the copy listener's
        // qqCopyText branch only runs for views that copyClickListener is attached to.
        qqCopyText.setOnClickListener(qqGroupClickListener);

        wechatInfoText = (TextView) findViewById(R.id.setting_wechat_info);
        wechatCopyText = (TextView) findViewById(R.id.setting_wechat_copy);
        wechatCopyText.setOnClickListener(copyClickListener);

        weiboInfoText = (TextView) findViewById(R.id.setting_weibo_info);
        weiboCopyText = (TextView) findViewById(R.id.setting_weibo_copy);
        weiboCopyText.setOnClickListener(copyClickListener);

        joinUsView = findViewById(R.id.setting_join_us);
        joinUsView.setOnClickListener(joinUsClickListener);

        // Only the group value decides whether to fetch. If it is cached, the other keys are taken
        // as they are, even if some are empty.
        String qqGroup = PrefCache.getAppString("social_qq_group");
        if (CommonUtils.isEmpty(qqGroup)) {
            fetchConfig("social_account");
        }

        // Fills the labels at once from the cache. When a fetch has started, refreshLabels runs
        // again after the response arrives.
        refreshLabels();
    }

    private View.OnClickListener qqGroupClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The key is stored under rank 8 by fetchConfig. If it is empty, the tap does nothing.
            String key = PrefCache.getAppString("social_qq_group_key");
            if (!CommonUtils.isEmpty(key)) {
                openQqGroup(key);
            }
        }
    };

    /**
     * Chooses the value by which view was clicked. The whole copy is gated on the group value
     * being non-empty, so with no group value cached, tapping the wechat or weibo button copies
     * nothing.
     */
    private View.OnClickListener copyClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String qq = PrefCache.getAppString("social_qq_group");
            String wechat = PrefCache.getAppString("social_wechat");
            String weibo = PrefCache.getAppString("social_weibo");
            String text = "";
            if (!CommonUtils.isEmpty(qq)) {
                ClipboardManager clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                if (v == qqCopyText) {
                    text = qq;
                } else if (v == wechatCopyText) {
                    text = wechat;
                } else if (v == weiboCopyText) {
                    text = weibo;
                }
                // An unmatched view would copy the empty string that text starts with.
                clipboardManager.setText(text);
                ToastUtils.show(InteractWithYoActivity.this, "已复制到剪贴板");
            }
        }
    };

    private View.OnClickListener joinUsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(InteractWithYoActivity.this, JoinUsActivity.class);
            startActivity(intent);
        }
    };

    /**
     * Reads the three values fresh from PrefCache each time, so it reflects whatever the latest
     * fetch stored.
     */
    private void refreshLabels() {
        String qq = PrefCache.getAppString("social_qq_group");
        String wechat = PrefCache.getAppString("social_wechat");
        String weibo = PrefCache.getAppString("social_weibo");
        qqInfoText.setText("QQ群 " + qq);
        wechatInfoText.setText("微信公众号 " + wechat);
        weiboInfoText.setText("微博 " + weibo);
    }

    /**
     * The request is subscribed and unsubscribed on the io scheduler and its result is delivered
     * on the main thread, so handleResponse can touch views. Errors go to ActivityErrorReporter.
     */
    private void fetchConfig(String position) {
        Observable<ListResponse<NoticeItem>> observable = ApiService.getInstance().api.getDocumentsByPosition(position);
        // A null observable from the API layer means nothing is fetched and the labels keep their
        // cached text.
        if (observable != null) {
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
                                    // Only items whose position is "config_doc" count. Their rank
                                    // picks the key: for example, rank 4 stores its title under
                                    // recommend_game_title and its content under
                                    // recommend_game_content. Ranks outside 0 to 8 are ignored,
                                    // and a later item with the same rank overwrites an earlier
                                    // one in the map.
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
                                        } else if(item.rank == 8) {
                                            entries.put("social_qq_group_key", item.content);
                                        }
                                    }
                                }
                                // Writes all collected keys in one call, then redraws the labels
                                // from the cache that was just updated.
                                PrefCache.putAppAll(entries);
                                refreshLabels();
                            }
                        }
                    }, new ActivityErrorReporter(this));
        }
    }

    /**
     * Builds a deep link whose url parameter is an already URL-encoded join URL that ends with the
     * key. If no app handles it, startActivity throws; the catch shows an error toast and returns
     * false.
     */
    public boolean openQqGroup(String key) {
        Intent intent = new Intent();
        intent.setData(Uri.parse("mqqopensdkapi://bizAgent/qm/qr?url=http%3A%2F%2Fqm.qq.com%2Fcgi-bin%2Fqm%2Fqr%3Ffrom%3Dapp%26p%3Dandroid%26k%3D" + key));
        try {
            startActivity(intent);
            return true;
        } catch (Exception e) {
            ToastUtils.showError(this, "未安装手Q或安装的版本不支持");
            return false;
        }
    }
}
