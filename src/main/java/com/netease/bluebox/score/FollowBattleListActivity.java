/*
 * Lists recent battle results of the user's friends, of the kind chosen by the type extra, and
 * links each row to detail screens. onCreate sets the title from the type and calls loadScores.
 * loadScores requests up to 100 entries off the main thread. On the main thread it then clears the
 * shared scores list and scoreMap, refills them with duplicates dropped and refreshes the adapter.
 * ScoreAdapter reads scores directly, and each ScoreViewHolder keeps the score it shows so its
 * click handlers open that battle or that player's page.
 */
package com.netease.bluebox.score;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.netease.bluebox.R;
import com.netease.bluebox.api.ApiService;
import com.netease.bluebox.score.bean.PerGameScore;
import com.netease.bluebox.score.scorelist.UserScoreActivity;
import com.netease.bluebox.score.singlebattle.BattleModeView;
import com.netease.bluebox.score.singlebattle.SingleBattleActivity;
import com.netease.bluebox.view.UserHeaderLayout;
import com.netease.ypw.android.business.activity.BaseActivity;
import com.netease.ypw.android.business.data.dto.ResponseList;
import com.netease.ypw.android.business.view.LoadingView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

import unnamed.AccountManager;
import unnamed.AccountLoginManager;
import unnamed.ActivityErrorReporter;

public class FollowBattleListActivity extends BaseActivity {

    @Override
    public String getScreenName() {
        return "FriendBattleListActivity";
    }

    private TextView titleView;
    private RecyclerView recyclerView;
    private LoadingView battleListLoadingView;
    private ScoreAdapter adapter;

    /**
     * Holds the rows in display order; the adapter reads it by position.
     */
    private ArrayList<PerGameScore> scores;
    /**
     * Records the keys already added so repeats can be skipped; it is always cleared together with
     * scores.
     */
    private Map<String, PerGameScore> scoreMap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int type = getIntent().getIntExtra("type", 1);   //1 为盒友，2为游戏好友
        setContentView(R.layout.activity_follow_score);
        titleView = (TextView) findViewById(R.id.headlabel);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerview);
        battleListLoadingView = (LoadingView) findViewById(R.id.loading_view);
        findViewById(R.id.back_icon).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new ScoreAdapter();
        recyclerView.setAdapter(adapter);

        // The initial capacities match the 100 entries requested in loadScores.
        scores = new ArrayList<PerGameScore>(100);
        scoreMap = new HashMap<String, PerGameScore>(100);


        // Any type other than 1 or 2 gets the generic "friends' records" title, and the same type
        // value is still sent with the request.
        if (type == 1) {
            titleView.setText("盒子好友战绩");
        } else if (type == 2) {
            titleView.setText("游戏好友战绩");
        } else {
            titleView.setText("好友战绩");
        }


        loadScores(type);
    }


    private void loadScores(int type) {
        String myRoleId = AccountLoginManager.getInstance().getRoleId();
        // A missing role id is sent as an empty string rather than null.
        if (myRoleId == null) {
            myRoleId = "";
        }
        battleListLoadingView.restartLoading();
        // The request runs and unsubscribes on io threads; results arrive on the main thread,
        // where the lists and adapter are changed.
        ApiService.getInstance().api.getFollowScoreList(AccountManager.getCurrentUserId(), 100, type, myRoleId).subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<ResponseList<PerGameScore>>() {
            @Override
            public void call(ResponseList<PerGameScore> responseList) {
                // Clearing before adding makes a reload replace the list instead of appending to
                // it.
                clearScores();
                battleListLoadingView.hide();
                addScores(responseList.data);
                adapter.notifyDataSetChanged();
            }
        }, new ActivityErrorReporter(this) {
            @Override
            public void onCode(int pageid) {
                // On failure the loading view stays up with a "failed to load battle list" message
                // in place of the list.
                battleListLoadingView.startLoadingWithText("加载战绩列表失败");
            }
        });
    }


    public void clearScores() {
        scores.clear();
        scoreMap.clear();
    }

    /**
     * Keeps the first entry for each key, in server order. Example: two entries with battleId "b7"
     * and roleId "r1" both give the key "b7|r1", so only the first is listed.
     */
    public void addScores(List<PerGameScore> data) {
        for (PerGameScore score : data) {
            // The same battle of the same role is listed only once
            String key = score.battleId + "|" + score.roleId;

            if (scoreMap.containsKey(key)) {
                continue;
            }
            scores.add(score);
            scoreMap.put(key, score);
        }
    }


    class ScoreAdapter extends RecyclerView.Adapter<ScoreViewHolder> {

        @Override
        public ScoreViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(ScoreViewHolder holder, int position) {
            bindHolder(holder, position);
        }

        @Override
        public int getItemCount() {
            return scores.size();
        }

        public ScoreViewHolder createHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.follow_score_item, parent, false);
            return new ScoreViewHolder(view);
        }

        public void bindHolder(ScoreViewHolder holder, int position) {
            // Positions index straight into scores, so notifyDataSetChanged must follow any change
            // to that list.
            holder.bind(scores.get(position));
        }


    }


    class ScoreViewHolder extends RecyclerView.ViewHolder {

        private UserHeaderLayout headerLayout;
        private BattleModeView modeView;
        private TextView ratingText;
        private TextView levelText;
        private TextView no1Text;
        private TextView timeText;

        /**
         * Set on each bind; the listeners read it at click time, so a recycled holder opens the
         * score it currently shows.
         */
        private PerGameScore score;

        private ScoreViewHolder(View itemView) {
            super(itemView);
            headerLayout = (UserHeaderLayout) itemView.findViewById(R.id.headerLayout);
            ratingText = (TextView) itemView.findViewById(R.id.rating);
            levelText = (TextView) itemView.findViewById(R.id.level);
            no1Text = (TextView) itemView.findViewById(R.id.no1);
            timeText = (TextView) itemView.findViewById(R.id.time);
            modeView = (BattleModeView) itemView.findViewById(R.id.mode_view);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Guards against a click that comes before the first bind.
                    if (score != null) {
                        Intent intent = new Intent(v.getContext(), SingleBattleActivity.class);
                        intent.putExtra("data", score);
                        intent.putExtra("avatar", score.avatar);
                        intent.putExtra("name", score.nickname);
                        startActivity(intent);
                    }
                }
            });
        }


        private void bind(PerGameScore score) {
            this.score = score;
            // An empty or missing nickname falls back to the role name for the header's display
            // name.
            if (TextUtils.isEmpty(score.nickname)) {
                headerLayout.setHeaderInfo(score.avatar, score.roleName, score.roleName);
            } else {
                headerLayout.setHeaderInfo(score.avatar, score.nickname, score.roleName);
            }
            // A new listener is set on every bind; it reads the holder's score field, not the bind
            // argument.
            headerLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    UserScoreActivity.start(FollowBattleListActivity.this, ScoreViewHolder.this.score.roleId,
                            ScoreViewHolder.this.score.serverId, ScoreViewHolder.this.score.nickname,
                            ScoreViewHolder.this.score.avatar, ScoreViewHolder.this.score.userId);
                }
            });

            timeText.setText(score.getFormattedTime());
            modeView.setPeopleNumber(score.getPeopleNumber());
            ratingText.setText(String.valueOf(score.rating));
            String levelNameValue = score.getLevel();
            levelText.setText(levelNameValue);
            // S and SSS share one color and A has its own; B, C, D and any other value get the
            // same fallback color.
            switch (levelNameValue) {
                case "S":
                case "SSS":
                    levelText.setTextColor(getResources().getColor(R.color.new_color_box_2));
                    break;
                case "A":
                    levelText.setTextColor(getResources().getColor(R.color.new_color_box_1));
                    break;
                case "B":
                case "C":
                case "D":
                    levelText.setTextColor(getResources().getColor(R.color.new_color_27));
                    break;
                default:
                    levelText.setTextColor(getResources().getColor(R.color.new_color_27));
                    break;
            }
            if (score.isNo1()) {
                no1Text.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE rather than GONE keeps the badge's space, so rows keep the same layout
                // with or without it.
                no1Text.setVisibility(View.INVISIBLE);
            }

        }


    }

}
