/*
 * Shows the results of a role search for a name passed in by the caller, and reports back whether
 * a role got bound. onCreate connects a RoleQueryModel to a RoleSearchSource through a
 * RoleQueryPresenter, subscribes it and puts the model's adapters in the list; onDestroy
 * unsubscribes it. The model receives each bind result through createResultAction. A successful
 * bind returns RESULT_OK to the caller. A role that needs friend certification opens a web page
 * under request code 1, and coming back from that page also returns RESULT_OK.
 */
package com.netease.bluebox.boxaccount.bindrole;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.alibaba.android.vlayout.VirtualLayoutManager;
import com.netease.bluebox.AppContext;
import com.netease.bluebox.R;
import com.netease.bluebox.activity.WebActivity;
import com.netease.ypw.android.business.activity.SecondaryBaseActivity;

import rx.functions.Action1;

import unnamed.VectorDrawableUtils;
import unnamed.BindRoleResult;
import com.alibaba.android.vlayout.DelegateAdapter;
import unnamed.RoleQueryModel;
import unnamed.RoleQueryPresenter;
import unnamed.RoleSearchSource;
import unnamed.ToastUtils;
import unnamed.ActivityErrorReporter;

public class BindRoleActivity extends SecondaryBaseActivity {

    private RecyclerView recyclerView;

    private VirtualLayoutManager layoutManager;

    private DelegateAdapter adapter;

    private RoleQueryModel queryModel;

    private RoleQueryPresenter queryPresenter;

    private RoleSearchSource searchSource;

    private String searchName;

    /**
     * Built once when the class loads, from whatever server name the app context holds at that
     * moment.
     */
    private static final String FRIEND_CERTIFY_URL = AppContext.getInstance().getServerName() + "/chook/bbox/bbox.html#/friend-certify";

    @Override
    public String getScreenName() {
        return "binding_query_result";
    }

    /**
     * The caller gets the outcome in its onActivityResult under requestCode. A null activity
     * starts nothing.
     */
    public static void start(Activity activity, int requestCode, String searchName) {
        if (activity == null) {
            return;
        }
        Intent intent = new Intent(activity, BindRoleActivity.class);
        intent.putExtra("search_name", searchName);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs first so that searchName is set before the RoleSearchSource below is built from it.
        readSearchName();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.recycler_activity);
        initAppBar(R.id.appbar, VectorDrawableUtils.getTintedVector(R.drawable.icon_72_goback, R.color.ColorIconSecondary), "查询结果", null, null, null, null);
        appBarIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        recyclerView = (RecyclerView) findViewById(R.id.recyclerview);
        recyclerView.setBackgroundResource(R.color.ColorBgActivity);
        layoutManager = new VirtualLayoutManager(this);
        adapter = new DelegateAdapter(layoutManager);
        recyclerView.setLayoutManager(layoutManager);
        queryModel = new RoleQueryModel(new ActivityErrorReporter(this), createResultAction());
        searchSource = new RoleSearchSource(searchName);
        queryPresenter = new RoleQueryPresenter(queryModel, searchSource);
        queryPresenter.subscribe();
        adapter.setAdapters(queryModel.getAdapters());
        recyclerView.setAdapter(adapter);
    }

    @Override
    protected void onDestroy() {
        if (queryPresenter != null) {
            queryPresenter.unsubscribe();
        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 is the friend-certification page opened in createResultAction. Whatever
        // that page returns, this screen reports RESULT_OK and closes.
        if (requestCode == 1) {
            setResult(RESULT_OK);
            onBackPressed();
        }
    }

    private void readSearchName() {
        Intent intent = getIntent();
        searchName = intent.getStringExtra("search_name");
    }

    private Action1<BindRoleResult> createResultAction() {
        return new Action1<BindRoleResult>() {
            @Override
            public void call(BindRoleResult result) {
                if (result != null) {
                    // Codes other than 0, 1, 1001, 1002 and 1003 do nothing, and the user stays on
                    // the results list.
                    switch (result.retCode) {
                        case 0:
                            // 成功
                            setResult(RESULT_OK);
                            finish();
                            break;
                        case 1003:
                            // 需要好友认证
                            String url = FRIEND_CERTIFY_URL + "?role_id=" + Uri.encode(result.roleId) + "&sid=" + result.sid;
                            WebActivity.startWeb(BindRoleActivity.this, 1, url, false, "好友认证");
                            break;
                        case 1001:
                        case 1002:
                        case 1:
                            // 提示服务端返回的错误信息
                            ToastUtils.show(BindRoleActivity.this, result.mMessage);
                            break;
                    }
                } else {
                    // A null result gets a fixed failure message in place of a server one.
                    ToastUtils.show(BindRoleActivity.this, "绑定账号失败，请重新绑定。");
                }
            }
        };
    }
}
