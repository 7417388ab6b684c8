/*
 * Shows one player's detailed stats. onCreate takes the role stats held by GameDataManager and the
 * "index" intent extra, looks up every view, and then has bindData fill them. Counts appear as
 * plain numbers with Chinese labels, derived values come from PlayerStats text getters, and the
 * radar chart gets the rating values. The rate and survival-time cells get "%" and "min" suffixes.
 * The share icon is hidden.
 */
package com.netease.bluebox.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.netease.bluebox.R;
import com.netease.bluebox.view.RadarView;
import com.netease.bluebox.view.TwoLineTextLayout;

import unnamed.GameDataManager;
import unnamed.ImageHelper;
import unnamed.PlayerStats;

public class DetailScoreActivity extends BaseActivity {

    private PlayerStats scoreData;
    private int itemIndex;
    private SimpleDraweeView avatarView;
    private TextView nicknameView, serverNameView;
    private TextView totalGameCountView, totalWinView, top10View, kdView, ratingView, rankView;
    private RadarView radarView;
    private TwoLineTextLayout killCountLayout, averageKillLayout, maxKillLayout;
    private TwoLineTextLayout winRateLayout, top10RateLayout, averageDamageLayout;
    private TwoLineTextLayout surviveTimeLayout;
    private TwoLineTextLayout maxRatingLayout;
    private TwoLineTextLayout singleRatingLayout;
    private TwoLineTextLayout doubleRatingLayout;
    private TwoLineTextLayout quadRatingLayout;

    @Override
    public String getPageName() {
        return "DetailScoreActivity";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read once at creation and used directly by bindData, so a role must already be loaded in
        // GameDataManager before this activity starts.
        scoreData = GameDataManager.getInstance().getRole();
        // Defaults to 0 when the extra is missing; it is used only to pick the server name.
        itemIndex = getIntent().getIntExtra("index", 0);
        // The layout must be set before any findViewById call below.
        setContentView(R.layout.activity_detail_score);

        findViewById(R.id.back_icon).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        View share = findViewById(R.id.ahare_icon);
        // The share button stays hidden, so its listener cannot be reached by a tap.
        share.setVisibility(View.GONE);
        share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        avatarView = (SimpleDraweeView) findViewById(R.id.avatar);
        // The tint is applied here, before bindData loads the avatar image.
        ImageHelper.tintImageView(avatarView);
        nicknameView = (TextView) findViewById(R.id.nickname);
        serverNameView = (TextView) findViewById(R.id.server_name);
        totalGameCountView = (TextView) findViewById(R.id.total_game_count);
        totalWinView = (TextView) findViewById(R.id.total_win);
        top10View = (TextView) findViewById(R.id.top_10);
        kdView = (TextView) findViewById(R.id.kd);
        ratingView = (TextView) findViewById(R.id.rating);
        rankView = (TextView) findViewById(R.id.rank);

        radarView = (RadarView) findViewById(R.id.radar);

        killCountLayout = (TwoLineTextLayout) findViewById(R.id.kill_count);
        averageKillLayout = (TwoLineTextLayout) findViewById(R.id.average_kill_count);
        maxKillLayout = (TwoLineTextLayout) findViewById(R.id.max_kill_count);
        winRateLayout = (TwoLineTextLayout) findViewById(R.id.win_rate);
        top10RateLayout = (TwoLineTextLayout) findViewById(R.id.top_10_rate);
        averageDamageLayout = (TwoLineTextLayout) findViewById(R.id.average_damage);

        surviveTimeLayout = (TwoLineTextLayout) findViewById(R.id.average_suvive_time);

        maxRatingLayout = (TwoLineTextLayout) findViewById(R.id.max_rating);
        singleRatingLayout = (TwoLineTextLayout) findViewById(R.id.single_rating);
        doubleRatingLayout = (TwoLineTextLayout) findViewById(R.id.double_rating);
        quadRatingLayout = (TwoLineTextLayout) findViewById(R.id.quad_rating);

        // Must run last, after every view field has been assigned; otherwise bindData would hit
        // null views.
        bindData();
    }

    private void bindData() {
        ImageHelper.loadImageDefault(avatarView, scoreData.getAvatarUrl());
        nicknameView.setText(scoreData.roleName);
        // The server name comes from the index passed in the intent, not from the stats object.
        serverNameView.setText(GameDataManager.getInstance().getServerNameAt(itemIndex));

        // String concatenation turns the counts into text; for example, totalGames 12 becomes "总场数
        // 12".
        totalGameCountView.setText("总场数 " + scoreData.totalGames);
        totalWinView.setText("获胜 " + scoreData.totalWins);
        top10View.setText("前十数 " + scoreData.top10Count);
        kdView.setText("K/D " + scoreData.getKdText());
        ratingView.setText(scoreData.getRatingText());
        rankView.setText(scoreData.getRankText());

        // The radar chart receives the rating values as PlayerStats returns them.
        radarView.setData(scoreData.getRatingValues());

        // Raw counts are converted to text here, while the other cells take text from PlayerStats
        // getters.
        killCountLayout.setText(String.valueOf(scoreData.totalKills), "总击杀数");
        averageKillLayout.setText(scoreData.getAvgKillText(), "均场击杀");
        maxKillLayout.setText(String.valueOf(scoreData.topKills), "最高击杀");

        winRateLayout.setText(scoreData.getWinRateText(), "获胜率");
        top10RateLayout.setText(scoreData.getTop10RateText(), "前十率");
        averageDamageLayout.setText(scoreData.getAvgDamageText(), "均场伤害");

        surviveTimeLayout.setText(scoreData.getAvgCombatMinutesText(), "存活时间");

        // Only these three cells get units; their values are shown as the getters return them,
        // with the unit added as a suffix.
        winRateLayout.setSuffix("%");
        top10RateLayout.setSuffix("%");
        surviveTimeLayout.setSuffix("min");

        // The top rating and the solo, duo and squad ratings all use PlayerStats text getters, and
        // none gets a suffix.
        maxRatingLayout.setText(scoreData.getTopRatingText(), "最高Rating");
        singleRatingLayout.setText(scoreData.getSoloRatingText(), "单人Rating");
        doubleRatingLayout.setText(scoreData.getDuoRatingText(), "双人Rating");
        quadRatingLayout.setText(scoreData.getSquadRatingText(), "四人Rating");
    }
}
