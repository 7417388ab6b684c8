/*
 * Shows one mode's overall game statistics as a grid of TwoLineTextLayout cells under a mode
 * title. Every constructor inflates the layout into this FrameLayout, caches the cells and gives
 * each cell the same two text sizes. bindScore then writes each value with its caption and, for
 * some cells, a unit suffix. A null score leaves whatever was shown before.
 */
package com.netease.bluebox.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.netease.bluebox.R;
import com.netease.bluebox.score.bean.OverallGameScore;

import java.util.Locale;

/**
 * The cell fields are filled once by initViews and are only written to afterwards.
 */
public class DetailScoreClassificationItemView extends FrameLayout {
    private TextView modeText;
    private TwoLineTextLayout totalGameCount;
    private TwoLineTextLayout totalWin;
    private TwoLineTextLayout top10;
    private TwoLineTextLayout kd;
    private TwoLineTextLayout killCount;
    private TwoLineTextLayout winRate;
    private TwoLineTextLayout averageSurviveTime;
    private TwoLineTextLayout averageDistance;
    private TwoLineTextLayout maxKillCount;
    private TwoLineTextLayout maxKillDistance;
    private TwoLineTextLayout maxSurviveTime;
    private TwoLineTextLayout maxMoveDistance;

    public DetailScoreClassificationItemView(Context context) {
        super(context);
        initViews(context);
    }

    public DetailScoreClassificationItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public DetailScoreClassificationItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    private void initViews(Context context) {
        // Inflating with this view as root attaches the layout's children directly, so the
        // findViewById calls below search them.
        LayoutInflater.from(context).inflate(R.layout.detail_score_classification_item, this);

        modeText = (TextView) findViewById(R.id.mode_text);
        totalGameCount = (TwoLineTextLayout) findViewById(R.id.total_game_count);
        totalWin = (TwoLineTextLayout) findViewById(R.id.total_win);
        top10 = (TwoLineTextLayout) findViewById(R.id.top_10);
        kd = (TwoLineTextLayout) findViewById(R.id.kd);
        killCount = (TwoLineTextLayout) findViewById(R.id.kill_count);
        winRate = (TwoLineTextLayout) findViewById(R.id.win_rate);
        averageSurviveTime = (TwoLineTextLayout) findViewById(R.id.average_suvive_time);
        averageDistance = (TwoLineTextLayout) findViewById(R.id.average_distance);
        maxKillCount = (TwoLineTextLayout) findViewById(R.id.max_kill_count);
        maxKillDistance = (TwoLineTextLayout) findViewById(R.id.max_kill_distance);
        maxSurviveTime = (TwoLineTextLayout) findViewById(R.id.max_suvive_time);
        maxMoveDistance = (TwoLineTextLayout) findViewById(R.id.max_move_distance);

        // Both sizes are whole pixels read from dimension resources and are passed unchanged to
        // every cell.
        int primaryTextSize = getResources().getDimensionPixelSize(R.dimen.SizeBodyL);
        int subhandTextSize = getResources().getDimensionPixelSize(R.dimen.SizeBodyS);

        totalGameCount.setTextSize(primaryTextSize, subhandTextSize);
        totalWin.setTextSize(primaryTextSize, subhandTextSize);
        top10.setTextSize(primaryTextSize, subhandTextSize);
        kd.setTextSize(primaryTextSize, subhandTextSize);
        killCount.setTextSize(primaryTextSize, subhandTextSize);
        winRate.setTextSize(primaryTextSize, subhandTextSize);
        averageSurviveTime.setTextSize(primaryTextSize, subhandTextSize);
        averageDistance.setTextSize(primaryTextSize, subhandTextSize);
        maxKillCount.setTextSize(primaryTextSize, subhandTextSize);
        maxKillDistance.setTextSize(primaryTextSize, subhandTextSize);
        maxSurviveTime.setTextSize(primaryTextSize, subhandTextSize);
        maxMoveDistance.setTextSize(primaryTextSize, subhandTextSize);
    }

    public void bindScore(OverallGameScore.ClassficationScore score) {
        if (score != null) {
            modeText.setText(score.classficationName);

            totalGameCount.setText(String.valueOf(score.totalRound), "场次");
            totalWin.setText(String.valueOf(score.totalWin), "获胜数");
            top10.setText(String.valueOf(score.totalTop10), "前十数");
            // The K/D value comes from the score's own getKD and is shown with String.valueOf, so
            // it is not rounded here.
            kd.setText(String.valueOf(score.getKD()), "K/D");
            killCount.setText(String.valueOf(score.totalKill), "击败数");
            // 100f makes this a float division and a percentage. For example, 3 wins in 12 rounds
            // gives 25.0, which is formatted with no decimals as "25" and shown with a "%" suffix.
            float winRateValue = 100f * score.totalWin / score.totalRound;
            // Locale.CHINA fixes the number format so the text does not follow the device locale.
            String winRateValueText = String.format(Locale.CHINA, "%.0f", winRateValue);
            winRate.setText(winRateValueText, "获胜率");
            winRate.setSuffix("%");

            // survive times are given in seconds and shown in minutes
            String averageSurviveTimeText = String.format(Locale.CHINA, "%.1f", score.averageSurviveTime / 60.0F);
            averageSurviveTime.setText(averageSurviveTimeText, "平均存活");
            averageSurviveTime.setSuffix("min");

            // Distances are shown as stored, with an "m" suffix and no rounding or unit
            // conversion.
            averageDistance.setText(String.valueOf(score.averageMoveDistance), "平均移动");
            averageDistance.setSuffix("m");

            maxKillCount.setText(String.valueOf(score.maxKill), "单局最大击败");
            maxKillDistance.setText(String.valueOf(score.farthestKill), "最远击败距离");
            maxKillDistance.setSuffix("m");

            // Uses the same conversion as the average, so 150 seconds becomes 2.5 and is shown as
            // "2.5" with a "min" suffix.
            String maxSurviveTimeText = String.format(Locale.CHINA, "%.1f", score.maxSurviveTime / 60.0F);
            maxSurviveTime.setText(maxSurviveTimeText, "最长存活");
            maxSurviveTime.setSuffix("min");

            maxMoveDistance.setText(String.valueOf(score.farthestMoveDistance), "最长移动");
            maxMoveDistance.setSuffix("m");
        }
    }
}
