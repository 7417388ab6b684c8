/*
 * Game role result tab where one request per search returns all matching roles, with no paging.
 * Because canLoadMore is false, bottom refresh is disabled and loadData runs only from
 * performSearch and the loading view's retry. Each call cancels any earlier request and replaces
 * the whole list. Tapping a row opens the score screen for that role.
 */
package com.netease.bluebox.boxsearch;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.netease.bluebox.R;
import com.netease.bluebox.api.ApiService;
import com.netease.bluebox.score.scorelist.UserScoreActivity;
import com.netease.bluebox.view.ServerInfoView;
import com.netease.ypw.android.business.data.dto.ResponseList;

import java.util.ArrayList;
import java.util.List;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

import unnamed.ImageHelper;
import unnamed.WeakViewErrorReporter;
import unnamed.GameRole;

public class SearchGameRoleFragment extends BaseSearchFragment {
  private RoleAdapter adapter;
  private Subscription loadSubscription;

  @Override
  public String getPageName() {
    return "SearchGameRoleFragment";
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    final View view = inflater.inflate(R.layout.fragment_search_game_role, container, false);
    initViews(view);
    adapter = new RoleAdapter();
    recyclerView.setAdapter(adapter);
    return view;
  }

  @Override
  protected boolean canLoadMore() {
    return false;
  }

  @Override
  protected void loadData(String keyword, boolean reset) {
    // Any earlier request is unsubscribed whatever reset says, so only the newest keyword's result
    // reaches the adapter.
    if (loadSubscription != null) {
      loadSubscription.unsubscribe();
    }
    loadSubscription = ApiService.getInstance().api.queryGameRoles(keyword, 1).subscribeOn(Schedulers.io())
        .unsubscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(new Action1<ResponseList<GameRole>>() {
          @Override
          public void call(ResponseList<GameRole> result) {
            loadingView.hide();
            // An empty result shows the multi-line hint. The adapter is still given the empty
            // list, which clears the previous search's rows.
            if (result.data.isEmpty()) {
              showBlankMultiText("未查询到对应的角色信息，可能原因：\n" +
                  "1、请使用游戏ID（荒野行动-个人信息中查看）再次搜索；\n" +
                  "2、数据延迟，可稍后再试；\n" +
                  "3、输入信息有误，确认后重试。");
            }
            // The reset flag is not consulted here; each result replaces the list.
            adapter.setRoles(result.data);
          }
        }, new WeakViewErrorReporter(loadingView));
  }

  class RoleAdapter extends RecyclerView.Adapter<RoleViewHolder> {
    private ArrayList<GameRole> roles = new ArrayList<>();

    private RoleAdapter() {
    }

    /**
     * The internal list is cleared and refilled from the given one, then fully redrawn.
     */
    private void setRoles(List<GameRole> roles) {
      this.roles.clear();
      this.roles.addAll(roles);
      notifyDataSetChanged();
    }

    @Override
    public RoleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      final View view = LayoutInflater.from(parent.getContext())
          .inflate(R.layout.search_game_role_item, parent, false);
      return new RoleViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RoleViewHolder holder, int position) {
      final GameRole item = roles.get(position);
      ImageHelper.loadImage(holder.avatarView, item.avatar);
      holder.nameView.setText(item.roleName);
      holder.matchCountView.setText("总场次 " + item.totalMatches);
      holder.winCountView.setText("总获胜数 " + item.totalWins);
      holder.serverInfoView.setServerId(item.sid);

      holder.itemView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // Opens UserScoreActivity with the role's id, server id and avatar.
          UserScoreActivity.start(getActivity(), item.roleId, item.sid, null, item.avatar, -1);
        }
      });
    }

    @Override
    public int getItemCount() {
      return roles.size();
    }
  }

  class RoleViewHolder extends RecyclerView.ViewHolder {
    private SimpleDraweeView avatarView;
    private TextView nameView;
    private TextView matchCountView;
    private TextView winCountView;
    private ServerInfoView serverInfoView;

    private RoleViewHolder(View itemView) {
      super(itemView);
      avatarView = (SimpleDraweeView) itemView.findViewById(R.id.avatar);
      nameView = (TextView) itemView.findViewById(R.id.textView1);
      matchCountView = (TextView) itemView.findViewById(R.id.textView2);
      winCountView = (TextView) itemView.findViewById(R.id.textView3);
      serverInfoView = (ServerInfoView) itemView.findViewById(R.id.server_info_view);
      // The sub-text color is applied once when the holder is created, since it does not depend on
      // the bound role.
      serverInfoView.setTextColor(serverInfoView.getContext().getResources().getColor(R.color.ColorTextSub));
      serverInfoView.setIconColor(serverInfoView.getContext().getResources().getColor(R.color.ColorTextSub));
      ImageHelper.tintImageView(avatarView);
    }
  }
}
