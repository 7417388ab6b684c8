/*
 * Box user result tab that pages user search results ten at a time and attaches each user's bound
 * main game role before the page is shown. loadData chains the search call, flattens the found
 * users, and uses concatMap to issue one role request per user, in order. The observer pairs each
 * role response with a user by position. On completion it hands the page to UserAdapter, which
 * either replaces or appends. Bottom refresh calls loadData without reset for the next page, while
 * a reset cancels the running chain and starts again from offset 0.
 */
package com.netease.bluebox.boxsearch;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.netease.bluebox.R;
import com.netease.bluebox.api.ApiService;
import com.netease.bluebox.boxaccount.BindRoleInfo;
import com.netease.bluebox.data.SearchResult;
import com.netease.bluebox.data.User;
import com.netease.bluebox.otheruser.OtherUserActivity;
import com.netease.bluebox.view.FollowView;
import com.netease.bluebox.view.ServerInfoView;
import com.netease.ypw.android.business.data.dto.ResponseList;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.Observer;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

import unnamed.ImageHelper;
import unnamed.ActivityErrorReporter;
import unnamed.WeakViewErrorReporter;
import unnamed.UserSearchItem;

public class SearchBoxUserFragment extends BaseSearchFragment {
  private UserAdapter adapter;
  /**
   * The offset for the next page. It is 0 after view creation and after a reset, and it moves to
   * meta.next.offset from each response.
   */
  private int nextOffset;
  /**
   * The latest chain. It is unsubscribed only on a reset, so a page load does not cancel an
   * earlier one.
   */
  private Subscription loadSubscription;

  @Override
  public String getPageName() {
    return "SearchBoxUserFragment";
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    final View view = inflater.inflate(R.layout.fragment_search_box_user, container, false);
    initViews(view);
    nextOffset = 0;
    adapter = new UserAdapter();
    recyclerView.setAdapter(adapter);
    return view;
  }

  @Override
  protected boolean canLoadMore() {
    return true;
  }

  @Override
  protected void loadData(final String keyword, final boolean reset) {
    if (reset) {
      // Cancels the previous chain before a fresh search, so its page is never delivered to the
      // adapter.
      if (loadSubscription != null) {
        loadSubscription.unsubscribe();
      }
      nextOffset = 0;
      // Turns bottom refresh back on, since an earlier search that reached its end may have turned
      // it off.
      recyclerView.setBottomRefreshable(true);
    }
    // Collects this page's rows, in the order the users pass through concatMap.
    final List<UserSearchItem> users = new ArrayList<>();
    // Asks for ten results starting at nextOffset.
    loadSubscription = ApiService.getInstance().api.search(keyword, 2, nextOffset, 10).subscribeOn(Schedulers.io())
        .unsubscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .compose(bindToLifecycle())
        .flatMap(new Func1<SearchResult, Observable<User>>() {
          @Override
          public Observable<User> call(SearchResult searchResult) {
            // Once the server reports the end, bottom refresh is turned off and no further pages
            // are requested.
            if (searchResult.isFinish()) {
              recyclerView.setBottomRefreshable(false);
            }
            // Without meta.next, nextOffset stays unchanged, so a later page request reuses the
            // same offset.
            if (searchResult.meta != null && searchResult.meta.next != null) {
              nextOffset = searchResult.meta.next.offset;
            }
            // If nothing was found, or the user list is null or empty, an empty stream is
            // returned. onCompleted then runs with no rows, and the blank text may appear.
            return searchResult.found && searchResult.users != null && !searchResult.users.isEmpty() ?
                Observable.from(searchResult.users) : Observable.<User>empty();
          }
        })
        .concatMap(new Func1<User, Observable<ResponseList<BindRoleInfo>>>() {
          @Override
          public Observable<ResponseList<BindRoleInfo>> call(final User user) {
            // The row is added before its role request, so the n-th response always has a matching
            // n-th row.
            users.add(new UserSearchItem(user));
            return ApiService.getInstance().api.getBindedMainGameRole(user.id, 1).subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .compose(bindToLifecycle())
                .onErrorReturn(new Func1<Throwable, ResponseList<BindRoleInfo>>() {
                  @Override
                  public ResponseList<BindRoleInfo> call(Throwable throwable) {
                    return null;
                  }
                });
          }
        })
        .subscribe(new Observer<ResponseList<BindRoleInfo>>() {
          // Counts the role responses received so far, used to find the row each one belongs to.
          private int roleIndex = 0;

          @Override
          public void onCompleted() {
            recyclerView.finishLoading();
            loadingView.hide();
            // Rows are handed over only when the whole chain completes, so nothing appears until
            // every role lookup has answered.
            adapter.setUsers(users, reset);
            // This checks the adapter's total, so an empty follow-up page leaves the existing rows
            // and shows no blank text.
            if (adapter.getItemCount() == 0) {
              showBlankText("未查询到对应的账号信息");
            }
          }

          @Override
          public void onError(Throwable e) {
            recyclerView.finishLoading();
            // If nextOffset is still 0, the first page failed and the error is shown in the
            // loading view. A later page's failure goes to the activity reporter, and the existing
            // rows stay.
            if (nextOffset == 0) {
              new WeakViewErrorReporter(loadingView).handleError(e);
            } else {
              new ActivityErrorReporter(getActivity()).handleError(e);
            }
          }

          @Override
          public void onNext(ResponseList<BindRoleInfo> bindRoleInfoResponseList) {
            attachRole(bindRoleInfoResponseList);
          }

          // concatMap keeps the order, so the n-th response belongs to the n-th user
          public void attachRole(ResponseList<BindRoleInfo> bindRoleInfoResponseList) {
            // Null or empty role lists, including failed lookups, leave mainRole unset. Otherwise
            // only the first role is used.
            if (bindRoleInfoResponseList != null && bindRoleInfoResponseList.data != null &&
                !bindRoleInfoResponseList.data.isEmpty() && roleIndex < users.size()) {
              users.get(roleIndex).mainRole = bindRoleInfoResponseList.data.get(0);
            }
            roleIndex++;
          }
        });
  }

  class UserAdapter extends RecyclerView.Adapter<UserViewHolder> {
    private ArrayList<UserSearchItem> users = new ArrayList<>();

    private UserAdapter() {
    }

    private void setUsers(List<UserSearchItem> users, boolean reset) {
      // A reset replaces everything and redraws. Otherwise rows are appended and only the new
      // range is announced; for example, 10 existing plus 10 new gives notifyItemRangeInserted(10,
      // 10).
      if (reset) {
        this.users.clear();
        this.users.addAll(users);
        notifyDataSetChanged();
      } else {
        int size = this.users.size();
        this.users.addAll(users);
        notifyItemRangeInserted(size, users.size());
      }
    }

    @Override
    public UserViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      final View view = LayoutInflater.from(parent.getContext())
          .inflate(R.layout.search_box_user_item, parent, false);
      return new UserViewHolder(view);
    }

    @Override
    public void onBindViewHolder(UserViewHolder holder, int position) {
      final UserSearchItem item = users.get(position);
      ImageHelper.loadImage(holder.avatarView, item.user.avatar);
      holder.nicknameView.setText(item.user.nickname);
      holder.followButton.bindUser(item.user);

      //认证
      switch (item.user.userType) {
        case 2:
          holder.avatarTag.setVisibility(View.VISIBLE);
          holder.avatarTag.setImageResource(R.drawable.title_dalao_60);
          break;
        case 3:
          holder.avatarTag.setVisibility(View.VISIBLE);
          holder.avatarTag.setImageResource(R.drawable.title_v_60);
          break;
        case 4:
          holder.avatarTag.setVisibility(View.VISIBLE);
          holder.avatarTag.setImageResource(R.drawable.title_pinglingjia_60);
          break;
        case 5:
          holder.avatarTag.setVisibility(View.VISIBLE);
          holder.avatarTag.setImageResource(R.drawable.title_mengmei_60);
          break;
        case 6:
          holder.avatarTag.setVisibility(View.VISIBLE);
          holder.avatarTag.setImageResource(R.drawable.title_vanwardtester_60);
          break;
        default:
          holder.avatarTag.setVisibility(View.GONE);
      }

      //性别
      switch (item.user.gender) {
        case 0:
          holder.genderIcon.setVisibility(View.VISIBLE);
          holder.genderIcon.setImageResource(R.drawable.icon_48_sex);
          break;
        case 1:
          holder.genderIcon.setVisibility(View.VISIBLE);
          holder.genderIcon.setImageResource(R.drawable.icon_48_man);
          break;
        case 2:
          holder.genderIcon.setVisibility(View.VISIBLE);
          holder.genderIcon.setImageResource(R.drawable.icon_48_woman);
          break;
        default:
          holder.genderIcon.setVisibility(View.GONE);
      }
      if (item.mainRole != null) {
        holder.gameInfoLayout.setVisibility(View.VISIBLE);
        holder.roleNameView.setText(item.mainRole.roleName);
        holder.ratingView.setText("Rating " + item.mainRole.getRating());
        holder.serverInfoView.setServerId(item.mainRole.sid);
      } else {
        // INVISIBLE rather than GONE keeps the row's height the same whether or not a role is
        // attached.
        holder.gameInfoLayout.setVisibility(View.INVISIBLE);
      }

      holder.itemView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // Opens the profile using the item's userId field.
          OtherUserActivity.start(getActivity(), item.userId);
        }
      });
    }

    @Override
    public int getItemCount() {
      return users.size();
    }
  }

  class UserViewHolder extends RecyclerView.ViewHolder {
    private SimpleDraweeView avatarView;
    private ImageView avatarTag;
    private ImageView genderIcon;
    private TextView nicknameView;
    private View gameInfoLayout;
    private TextView roleNameView;
    private TextView ratingView;
    private ServerInfoView serverInfoView;
    private FollowView followButton;

    private UserViewHolder(View itemView) {
      super(itemView);
      avatarView = (SimpleDraweeView) itemView.findViewById(R.id.avatar);
      avatarTag = (ImageView) itemView.findViewById(R.id.avatar_tag);
      genderIcon = (ImageView) itemView.findViewById(R.id.gender);
      nicknameView = (TextView) itemView.findViewById(R.id.textView1);
      gameInfoLayout = itemView.findViewById(R.id.game_info_layout);
      roleNameView = (TextView) itemView.findViewById(R.id.textView2);
      ratingView = (TextView) itemView.findViewById(R.id.textView3);
      serverInfoView = (ServerInfoView) itemView.findViewById(R.id.server_info_view);
      followButton = (FollowView) itemView.findViewById(R.id.follow_btn);
      // The colors are set once per holder, since they do not depend on the bound item.
      serverInfoView.setTextColor(serverInfoView.getContext().getResources().getColor(R.color.ColorTextSub));
      serverInfoView.setIconColor(serverInfoView.getContext().getResources().getColor(R.color.ColorTextSub));
      ImageHelper.tintImageView(avatarView);
    }
  }
}
