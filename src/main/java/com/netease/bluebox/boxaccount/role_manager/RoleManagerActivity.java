/*
 * Lists game roles and lets the user bind, unbind or add them. onCreate builds a RoleListModel
 * around a card provider whose listener forwards bind and unbind taps to a RoleManagerPresenter.
 * That presenter is fed by a RoleManagerModel and stays subscribed until onDestroy. The add button
 * opens BindRoleInputActivity under request code 1, and any return with that code reloads the list
 * through the presenter.
 */
package com.netease.bluebox.boxaccount.role_manager;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.alibaba.android.vlayout.VirtualLayoutManager;
import com.netease.bluebox.R;
import com.netease.bluebox.boxaccount.BindRoleInfo;
import com.netease.bluebox.boxaccount.bindrole.BindRoleInputActivity;
import com.netease.ypw.android.business.activity.SecondaryBaseActivity;

import unnamed.AccountLoginManager;
import unnamed.ActivityErrorReporter;
import unnamed.VectorDrawableUtils;
import unnamed.BlankPage;
import unnamed.BlankPageBuilder;
import com.alibaba.android.vlayout.DelegateAdapter;
import unnamed.DialogHelper;
import unnamed.RoleCardProvider;
import unnamed.RoleItemListener;
import unnamed.RoleListModel;
import unnamed.RoleManagerModel;
import unnamed.RoleManagerPresenter;

/**
 * 游戏角色管理页面
 */
public class RoleManagerActivity extends SecondaryBaseActivity {
    private RecyclerView recyclerView;

    private View addButton;

    private RoleListModel roleModel;

    private RoleManagerPresenter rolePresenter;

    private DelegateAdapter listAdapter;

    @Override
    public String getScreenName() {
        return "role_management";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_role_manager);
        initAppBar(R.id.appbar, VectorDrawableUtils.getTintedVector(R.drawable.icon_72_goback, R.color.ColorIconSecondary), "游戏角色管理", null, null, null, null);
        appBarIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        recyclerView = (RecyclerView) findViewById(R.id.recyclerview);
        addButton = findViewById(R.id.btn_add_role);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(v.getContext(), BindRoleInputActivity.class);
                startActivityForResult(intent, 1);
            }
        });
        VirtualLayoutManager layoutManager = new VirtualLayoutManager(this);
        listAdapter = new DelegateAdapter(layoutManager);
        recyclerView.setLayoutManager(layoutManager);
        RoleItemListener.Listener itemListener = new RoleItemListener.Listener() {
            @Override
            public void onBind(View v, BindRoleInfo role) {
                // Taps on a role that the login manager's role manager already reports as bound
                // are ignored, so only unbound roles reach the presenter.
                if (!AccountLoginManager.getInstance().getRoleManager().isBound(role)) {
                    rolePresenter.bindRole(role);
                }
            }

            @Override
            public void onUnbind(View v, final BindRoleInfo role) {
                // A null role shows no dialog. Otherwise the role name goes into the confirm text,
                // and unbinding waits for the user to confirm in the two-button dialog.
                if (role != null) {
                    String p = "确定解绑账号" + role.roleName;
                    View.OnClickListener onClickListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            rolePresenter.unbindRole(role);
                        }
                    };
                    DialogHelper.showTwoButtonDialog(v.getContext(), p, "解除绑定", onClickListener, null, null, true);
                }
            }
        };
        RoleCardProvider roleCardProvider = new RoleCardProvider(itemListener);
        BlankPage.Info blankPage = new BlankPage.Info(R.drawable.blankpage07, "暂未绑定角色");
        BlankPageBuilder blankPageBuilder = new BlankPageBuilder(blankPage);
        roleModel = new RoleListModel(new ActivityErrorReporter(this), roleCardProvider, null, null, blankPageBuilder);
        RoleManagerModel roleSource = new RoleManagerModel();
        rolePresenter = new RoleManagerPresenter(roleModel, roleSource);
        rolePresenter.subscribe();
        listAdapter.addAdapters(roleModel.getAdapters());
        recyclerView.setAdapter(listAdapter);
    }

    @Override
    protected void onDestroy() {
        // rolePresenter is assigned unconditionally in onCreate, so it is set by the time this
        // runs.
        rolePresenter.unsubscribe();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result code is not checked. BindRoleInputActivity closes through onBackPressed
        // without setting a result of its own, so reloading on request code 1 alone is what picks
        // up a newly bound role.
        if (requestCode == 1) {
            rolePresenter.loadData();
        }
    }

    /**
     * Uses plain startActivity, so no result comes back.
     */
    public static void start(Context context) {
        context.startActivity(new Intent(context, RoleManagerActivity.class));
    }
}
