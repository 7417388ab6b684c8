/*
 * Shows a server's platform icon and name for a server id. setServerId first looks the id up in
 * the AccountLoginManager cache. A hit with detail is bound at once; otherwise the info is fetched
 * from the API, stored in that cache and then bound.
 */
package com.netease.bluebox.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.netease.bluebox.R;
import com.netease.bluebox.api.ApiService;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

import unnamed.AccountLoginManager;
import unnamed.ServerInfo;

public class ServerInfoView extends LinearLayout {
    private ImageView iconView;
    private TextView nameView;

    public ServerInfoView(Context context) {
        super(context);
        initViews(context);
    }

    public ServerInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public ServerInfoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    private void initViews(Context context) {
        LayoutInflater.from(context).inflate(R.layout.server_info_layout, this);
        iconView = (ImageView) findViewById(R.id.server_icon);
        nameView = (TextView) findViewById(R.id.server_name);
    }

    public void setServerId(String serverId) {
        // A null id leaves the icon and name as inflated.
        if (serverId != null) {
            ServerInfo serverInfo = AccountLoginManager.getInstance().getServerInfo(serverId);
            if (serverInfo == null || serverInfo.detail == null) {
                loadServerInfo(serverId);
            } else {
                bindServerInfo(serverInfo);
            }
        }
    }

    private void bindServerInfo(ServerInfo serverInfo) {
        // Platform 2 shows the PC icon, and 1 or any other value shows the phone icon.
        switch (serverInfo.detail.platform) {
            case 1:
                iconView.setImageResource(R.drawable.icon_30_phone);
                break;
            case 2:
                iconView.setImageResource(R.drawable.icon_30_pc);
                break;
            default:
                iconView.setImageResource(R.drawable.icon_30_phone);
        }
        nameView.setText(serverInfo.detail.name);
    }

    private void loadServerInfo(String serverId) {
        // The fetch runs on the io scheduler and binds on the main thread. A null response or
        // detail, or any error, leaves the views unchanged and caches nothing, so the next
        // setServerId for that id fetches again.
        ApiService.getInstance().api.getBoxServerInfo(serverId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<ServerInfo>() {
                    @Override
                    public void call(ServerInfo serverInfo) {
                        if (serverInfo != null && serverInfo.detail != null) {
                            AccountLoginManager.getInstance().putServerInfo(serverInfo);
                            bindServerInfo(serverInfo);
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        // errors are ignored
                    }
                });
    }

    public void setTextColor(int color) {
        nameView.setTextColor(color);
    }

    public void setIconColor(int color) {
        // setColorFilter tints the icon's own pixels with the given color.
        iconView.setColorFilter(color);
    }

    public void setSize(int size) {
        // The size is taken in pixels, not in scaled sp.
        nameView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
    }


}
