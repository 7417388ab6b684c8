/*
 * Shows one player's overall game statistics and can share them as a single composed image.
 * onCreate reads the score, avatar, display name and role id from the launching intent. It then
 * wires the header buttons, looks up every view and calls bindScore once to fill them. shareScore
 * builds three RxJava observables: a screenshot of the content layout cropped to the stats area, a
 * footer that puts a QR image beside a text image, and a zip that stacks the two on a background.
 * The zip is handed to ShareHelper, and the sharing field stays set until ShareHelper's finish
 * callback runs.
 */
package com.netease.bluebox.score;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.netease.bluebox.AppContext;
import com.netease.bluebox.R;
import com.netease.bluebox.score.bean.OverallGameScore;
import com.netease.bluebox.view.DetailScoreClassificationItemView;
import com.netease.bluebox.view.RadarView;
import com.netease.bluebox.view.ServerInfoView;
import com.netease.bluebox.view.TwoLineTextLayout;
import com.netease.ypw.android.business.activity.BaseActivity;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.functions.Func2;
import rx.schedulers.Schedulers;

import unnamed.AccountLoginManager;
import unnamed.ShareHelper;
import unnamed.ImageHelper;
import unnamed.CommonUtils;

public class DetailScoreActivity extends BaseActivity {
    @Override
    public String getScreenName() {
        return "DetailScoreActivity";
    }

    /**
     * Parcelable from the "data" extra; when it is null nothing is bound and the share icon does
     * nothing.
     */
    private OverallGameScore gameScore;
    private String avatarUrl;
    private String nameText;

    private View contentLayout;
    private SimpleDraweeView avatarView;
    private TextView nicknameView;
    private TextView roleNameView;
    private TextView rankView;
    private TextView rankSuffixView;
    private TextView ratingView;
    private ServerInfoView serverInfoView;
    private TwoLineTextLayout totalGameCountLayout;
    private TwoLineTextLayout totalWinLayout;
    private TwoLineTextLayout top10Layout;
    private TwoLineTextLayout kdLayout;
    private RadarView radarView;
    private TwoLineTextLayout killCountLayout;
    private TwoLineTextLayout damageLayout;
    private TwoLineTextLayout maxKillCountLayout;
    private TwoLineTextLayout averageDamageLayout;
    private LinearLayout classificationLayout;
    /**
     * Set when a share starts and cleared only by the share listener.
     */
    private boolean sharing = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        gameScore = getIntent().getParcelableExtra("data");
        avatarUrl = getIntent().getStringExtra("avatar");
        nameText = getIntent().getStringExtra("name");
        String roleId = getIntent().getStringExtra("role_id");
        setContentView(R.layout.activity_detail_score);
        findViewById(R.id.back_icon).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        findViewById(R.id.ahare_icon).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no score the content is unbound, so there is nothing worth sharing and the
                // tap is ignored.
                if (gameScore != null) {
                    shareScore();
                }
            }
        });

        TextView headLabelView = (TextView)findViewById(R.id.headlabel);
        // A null role id, or one that differs from the logged-in account's role, shows the "their
        // overall record" label instead of "my overall record".
        if (roleId != null && roleId.equals(AccountLoginManager.getInstance().getRoleId())) {
            headLabelView.setText("我的总战绩");
        } else {
            headLabelView.setText("TA的总战绩");
        }


        contentLayout = findViewById(R.id.layout);
        avatarView = (SimpleDraweeView) findViewById(R.id.avatar);
        ImageHelper.tintImageView(avatarView);
        nicknameView = (TextView) findViewById(R.id.nickname);
        roleNameView = (TextView) findViewById(R.id.role_name);
        rankView = (TextView) findViewById(R.id.rank);
        rankSuffixView = (TextView) findViewById(R.id.rank_suffix);
        ratingView = (TextView) findViewById(R.id.rating);
        serverInfoView = (ServerInfoView) findViewById(R.id.server_info_view);
        totalGameCountLayout = (TwoLineTextLayout) findViewById(R.id.total_game_count);
        totalWinLayout = (TwoLineTextLayout) findViewById(R.id.total_win);
        top10Layout = (TwoLineTextLayout) findViewById(R.id.top_10);
        kdLayout = (TwoLineTextLayout) findViewById(R.id.kd);
        radarView = (RadarView) findViewById(R.id.radar);
        killCountLayout = (TwoLineTextLayout) findViewById(R.id.kill_count);
        damageLayout = (TwoLineTextLayout) findViewById(R.id.damage);
        maxKillCountLayout = (TwoLineTextLayout) findViewById(R.id.max_kill_count);
        averageDamageLayout = (TwoLineTextLayout) findViewById(R.id.average_damage);
        classificationLayout = (LinearLayout) findViewById(R.id.classification_layout);


        // Rank, rank suffix and rating all use the app's shared number typeface.
        rankView.setTypeface(AppContext.getInstance().numberTypeface);
        rankSuffixView.setTypeface(AppContext.getInstance().numberTypeface);
        ratingView.setTypeface(AppContext.getInstance().numberTypeface);


        // Must run after every view field above is assigned, since bindScore writes to all of
        // them.
        bindScore();
    }


    private void bindScore() {
        // With no score the views keep the layout's default contents.
        if (gameScore != null) {
            ImageHelper.loadImage(avatarView, avatarUrl);
            // TextUtils.isEmpty covers both a missing and an empty "name" extra; the role name is
            // then used instead, so it appears in both text views.
            if (TextUtils.isEmpty(nameText)) {
                nicknameView.setText(gameScore.roleName);
            } else {
                nicknameView.setText(nameText);
            }
            roleNameView.setText(gameScore.roleName);
            serverInfoView.setServerId(gameScore.sid);
            serverInfoView.setIconColor(getResources().getColor(R.color.new_color_3));
            totalGameCountLayout.setText(String.valueOf(gameScore.totalRound), "总场数");
            totalWinLayout.setText(String.valueOf(gameScore.totalWin), "获胜");
            top10Layout.setText(String.valueOf(gameScore.totalTop10), "前十数");
            kdLayout.setText(gameScore.getKD(), "K/D");
            String rating = gameScore.getRating();
            // A rating shorter than four characters gets three leading spaces, e.g. "8.5" becomes
            // "   8.5"; four characters or more are shown unchanged.
            if (rating.length() < 4) {
                rating = "   " + rating;
            }
            ratingView.setText(rating);
            String rank = gameScore.getFormatedRank();
            // A rank ending in lowercase "w" is split so the number and an uppercase "W" go to
            // separate views, e.g. "12.3w" shows "12.3" and "W"; otherwise the suffix view keeps
            // what the layout gave it.
            if (rank.endsWith("w")) {
                rankView.setText(rank.substring(0, rank.length()-1));
                rankSuffixView.setText("W");
            } else {
                rankView.setText(rank);
            }
            radarView.setData(gameScore.getRatingInRadar());
            killCountLayout.setText(String.valueOf(gameScore.totalKill), "总击败");
            damageLayout.setText(gameScore.getTotalDamage(), "总伤害");
            maxKillCountLayout.setText(String.valueOf(gameScore.maxKill), "最高击败");
            averageDamageLayout.setText(gameScore.getAverageDamage(), "均场伤害");

            // Each classification entry gets its own full-width item view, appended in list order;
            // bindScore runs once per activity, so entries are not added twice.
            if (gameScore.classficationScores != null) {
                for (OverallGameScore.ClassficationScore classficationScore : gameScore.classficationScores) {
                    DetailScoreClassificationItemView view = new DetailScoreClassificationItemView(this);
                    view.bindScore(classficationScore);
                    classificationLayout.addView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                }
            }

        }
    }

    /**
     * The flag blocks repeated taps until ShareHelper reports completion through onShareFinish.
     */
    private void shareScore() {
        if (!sharing) {
            sharing = true;
            // Drawing the view tree into a bitmap happens on the main thread, hence subscribeOn
            // the main thread; the crop step then runs on an io thread. The bitmap takes
            // contentLayout's current size, so the layout must already be laid out with a nonzero
            // size.
            Observable<Bitmap> screenShot = Observable.create(new Observable.OnSubscribe<Bitmap>() {
                @Override
                public void call(Subscriber<? super Bitmap> subscriber) {
                    Bitmap bitmap = Bitmap.createBitmap(contentLayout.getWidth(), contentLayout.getHeight(), Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(bitmap);
                    contentLayout.draw(canvas);
                    subscriber.onNext(bitmap);
                    subscriber.onCompleted();
                }
            }).subscribeOn(AndroidSchedulers.mainThread()).observeOn(Schedulers.io()).map(new Func1<Bitmap, Bitmap>() {
                @Override
                public Bitmap call(Bitmap bitmap) {
                    // Crop away the top 48dp and everything from the classification list down
                    int top = CommonUtils.dpToPx(48);
                    // The +1 keeps the classification list's first pixel row. Example: at 3x
                    // density the top is 144, and with the list at y 1200 the result is 1057
                    // pixels high, copied from rows 144 through 1200 of the screenshot.
                    int bottom = classificationLayout.getTop() + 1;
                    Bitmap result = Bitmap.createBitmap(bitmap.getWidth(), bottom - top,
                            Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(result);
                    Rect src = new Rect(0, top, bitmap.getWidth(), bottom);
                    Rect dst = new Rect(0, 0, bitmap.getWidth(), bottom - top);
                    canvas.drawBitmap(bitmap, src, dst, null);
                    return result;
                }
            });


            // QR code with the share text beside it, vertically centered
            Observable<Bitmap> footer = Observable.create(new Observable.OnSubscribe<Bitmap>() {
                @Override
                public void call(Subscriber<? super Bitmap> subscriber) {
                    Bitmap qrcodeBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.share_qrcode);
                    Bitmap textBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.share_text);
                    // The 12dp gap is counted once in the width and used again below as the text
                    // image's left edge.
                    Bitmap result = Bitmap.createBitmap(qrcodeBitmap.getWidth() + textBitmap.getWidth() + CommonUtils.dpToPx(12),
                            qrcodeBitmap.getHeight(), Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(result);
                    Rect src = new Rect(0, 0, qrcodeBitmap.getWidth(), qrcodeBitmap.getHeight());
                    Rect dst = new Rect(0, 0, qrcodeBitmap.getWidth(), qrcodeBitmap.getHeight());
                    canvas.drawBitmap(qrcodeBitmap, src, dst, null);
                    int left = qrcodeBitmap.getWidth() + CommonUtils.dpToPx(12);
                    int right = left + textBitmap.getWidth();
                    // Example: a 300px-high QR image and a 100px-high text image give a text top
                    // of 100 and bottom of 200.
                    int top = (qrcodeBitmap.getHeight() - textBitmap.getHeight()) / 2;
                    int bottom = top + textBitmap.getHeight();
                    src = new Rect(0, 0, textBitmap.getWidth(), textBitmap.getHeight());
                    dst = new Rect(left, top, right, bottom);
                    canvas.drawBitmap(textBitmap, src, dst, null);
                    subscriber.onNext(result);
                    subscriber.onCompleted();
                }
            }).subscribeOn(Schedulers.io()).observeOn(Schedulers.io());


            // zip waits for one bitmap from each source before pairing them; footer is the first
            // argument, so it arrives as foot and the cropped screenshot as bitmap.
            Observable<Bitmap> zip = Observable.zip(footer, screenShot, new Func2<Bitmap, Bitmap, Bitmap>() {
                @Override
                public Bitmap call(Bitmap foot, Bitmap bitmap) {
                    if (foot != null) {
                        // The extra 40dp is 20dp between the screenshot and the footer plus 20dp
                        // below the footer. The background color is filled first and the
                        // screenshot is drawn at the top.
                        Bitmap result = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight() + foot.getHeight() + CommonUtils.dpToPx(40),
                                Bitmap.Config.ARGB_8888);
                        Canvas canvas = new Canvas(result);
                        canvas.drawColor(getResources().getColor(R.color.new_color_box_bg4));
                        Rect src = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
                        Rect dst = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
                        canvas.drawBitmap(bitmap, src, dst, null);


                        src = new Rect(0, 0, foot.getWidth(), foot.getHeight());
                        // The footer is centered horizontally under the screenshot, e.g. a 1080px
                        // shot and a 600px footer give left 240 and right 840.
                        int left = (bitmap.getWidth() - foot.getWidth()) / 2;
                        int top = bitmap.getHeight() + CommonUtils.dpToPx(20);
                        int right = left + foot.getWidth();
                        int bottom = top + foot.getHeight();
                        dst = new Rect(left, top, right, bottom);
                        canvas.drawBitmap(foot, src, dst, null);
                        return result;

                    } else {
                        // Without a footer the cropped screenshot is shared alone.
                        return bitmap;
                    }
                }
            });

            // The flag is cleared only in onShareFinish, so sharing stays blocked until that callback
            // runs.
            ShareHelper.share(this, zip, new ShareHelper.OnShareFinishListener() {
                @Override
                public void onShareFinish() {
                    sharing = false;
                }
            }, true);
        }
    }
}
