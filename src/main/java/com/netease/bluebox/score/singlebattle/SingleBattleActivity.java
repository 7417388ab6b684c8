/*
 * Shows the details of one game, passed as a serialized PerGameScore in the Intent, and lets the
 * user share them as one composed image. onCreate reads the extras, sets up a transparent app bar
 * with back and share buttons, and wires a data source, presenter and loader that it reloads once.
 * shareScreenshot builds two bitmaps in separate Rx streams, a cropped screenshot of the content
 * layout and a QR-code banner, zips them into a single picture and hands the result to
 * ShareHelper. The sharing field blocks another share until ShareHelper reports it has finished.
 */
package com.netease.bluebox.score.singlebattle;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import com.netease.bluebox.R;
import com.netease.bluebox.score.bean.PerGameScore;
import com.netease.ypw.android.business.activity.SecondaryBaseActivity;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.functions.Func2;
import rx.schedulers.Schedulers;

import unnamed.VectorDrawableUtils;
import unnamed.CommonUtils;
import unnamed.ShareHelper;
import unnamed.SingleBattleDataSource;
import unnamed.SingleBattleLoader;
import unnamed.SingleBattlePresenter;

public class SingleBattleActivity extends SecondaryBaseActivity {

    private SingleBattlePresenter singleBattlePresenter;
    private SingleBattleLoader singleBattleLoader;
    private SingleBattleDataSource singleBattleDataSource;
    private PerGameScore perGameScore;
    private String avatarUrl;
    private String playerName;
    private View contentLayout;
    /**
     * True from the start of a share until ShareHelper calls onShareFinish; share taps in between
     * return early.
     */
    private boolean sharing;

    @Override
    public String getScreenName() {
        return "single_battle";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        sharing = false;
        // The extras are read before super.onCreate, so these fields are already set while the
        // base class's onCreate runs; the data source and presenter below are built from them.
        readIntentData();
        super.onCreate(savedInstanceState);
        View view = LayoutInflater.from(this).inflate(R.layout.activity_bluebox_singlebattle, null);
        setContentView(view);
        initAppBar(R.id.appbar, VectorDrawableUtils.getTintedVector(R.drawable.icon_72_goback, R.color.ColorIconInvert), "单场战绩", null, null,
                VectorDrawableUtils.getTintedVector(R.drawable.icon_72_share, R.color.ColorIconInvert), null);
        // The bar is made transparent and its line hidden so it sits over the content; the
        // screenshot crop later removes a 48 dp toolbar band from the top.
        appBar.setBackgroundColor(Color.TRANSPARENT);
        appBarLine.setVisibility(View.GONE);

        contentLayout = findViewById(R.id.layout1);
        appBarTitle.setTextColor(getResources().getColor(R.color.ColorTextLight));
        appBarIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        appBarBtn3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareScreenshot();
            }
        });

        singleBattleDataSource = new SingleBattleDataSource(perGameScore);
        singleBattlePresenter = new SingleBattlePresenter(avatarUrl, playerName);
        singleBattleLoader = new SingleBattleLoader(singleBattlePresenter, singleBattleDataSource);
        singleBattlePresenter.bindView(view);
        singleBattleLoader.reload();
    }

    private void readIntentData() {
        perGameScore = (PerGameScore) getIntent().getSerializableExtra("data");
        avatarUrl = getIntent().getStringExtra("avatar");
        playerName = getIntent().getStringExtra("name");
    }

    private void shareScreenshot() {
        if (sharing) {
            return;
        }
        sharing = true;
        Observable<Bitmap> first = Observable.create(new Observable.OnSubscribe<Bitmap>() {
            @Override
            public void call(Subscriber<? super Bitmap> subscriber) {
                // Drawing a View belongs on the main thread, hence subscribeOn the main-thread
                // scheduler; the bitmap takes the content layout's size at share time, and the
                // crop below then runs on the io scheduler.
                Bitmap bitmap = Bitmap.createBitmap(contentLayout.getWidth(), contentLayout.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                contentLayout.draw(canvas);
                subscriber.onNext(bitmap);
                subscriber.onCompleted();
            }
        }).subscribeOn(AndroidSchedulers.mainThread()).observeOn(Schedulers.io()).map(new Func1<Bitmap, Bitmap>() {
            @Override
            public Bitmap call(Bitmap bitmap) {
                // crop away the toolbar and everything below the player name layout
                int toolBarHeight = CommonUtils.dpToPx(48);
                // Keeps rows from just below the toolbar down to 20 dp above the player name
                // layout's top, plus one row. If dpToPx(48) returns 144 and dpToPx(20) returns 60,
                // a layout top of 900 gives 900-60+1 = 841, so the cropped bitmap is 841-144 = 697
                // pixels high.
                int playerNameLayoutHeight = singleBattlePresenter.getPlayerNameLayout().getTop() - CommonUtils.dpToPx(20) + 1;
                Bitmap croppedBitmap = Bitmap.createBitmap(bitmap.getWidth(), playerNameLayoutHeight - toolBarHeight, Bitmap.Config.ARGB_8888);
                Canvas cropCanvas = new Canvas(croppedBitmap);
                Rect src = new Rect(0, toolBarHeight, bitmap.getWidth(), playerNameLayoutHeight);
                Rect dest = new Rect(0, 0, bitmap.getWidth(), playerNameLayoutHeight - toolBarHeight);
                cropCanvas.drawBitmap(bitmap, src, dest, null);
                return croppedBitmap;
            }
        });

        Observable<Bitmap> second = Observable.create(new Observable.OnSubscribe<Bitmap>() {
            @Override
            public void call(Subscriber<? super Bitmap> subscriber) {
                Bitmap qrcode = BitmapFactory.decodeResource(getResources(), R.drawable.share_qrcode);
                Bitmap text = BitmapFactory.decodeResource(getResources(), R.drawable.share_text);
                // The banner is the QR code, a 12 dp gap, then the text image, and is as tall as
                // the QR code.
                Bitmap newBitmap = Bitmap.createBitmap(qrcode.getWidth() + text.getWidth() + CommonUtils.dpToPx(12), qrcode.getHeight(), Bitmap.Config.ARGB_8888);

                Canvas bannerCanvas = new Canvas(newBitmap);
                Rect qrcodeSrc = new Rect(0, 0, qrcode.getWidth(), qrcode.getHeight());
                Rect qrcodeDest = new Rect(0, 0, qrcode.getWidth(), qrcode.getHeight());
                bannerCanvas.drawBitmap(qrcode, qrcodeSrc, qrcodeDest, null);

                Rect textStc = new Rect(0, 0, text.getWidth(), text.getHeight());
                int left = qrcode.getWidth() + CommonUtils.dpToPx(12);
                int right = left + text.getWidth();
                // Centres the text vertically: a 300 px QR code with 100 px text gives text rows
                // 100 to 200.
                int top = (int) ((qrcode.getHeight() - text.getHeight()) / 2f);
                int bottom = top + text.getHeight();
                Rect textDest = new Rect(left, top, right, bottom);
                bannerCanvas.drawBitmap(text, textStc, textDest, null);
                subscriber.onNext(newBitmap);
                subscriber.onCompleted();
            }
        }).subscribeOn(Schedulers.io()).observeOn(Schedulers.io());

        // zip waits for one bitmap from each stream; because second is passed first, the banner
        // arrives as qrcodeBitmap and the cropped screenshot as contentBitmap.
        Observable<Bitmap> share = Observable.zip(second, first, new Func2<Bitmap, Bitmap, Bitmap>() {
            @Override
            public Bitmap call(Bitmap qrcodeBitmap, Bitmap contentBitmap) {
                Bitmap newBitmap;
                if (qrcodeBitmap != null) {
                    int margin = CommonUtils.dpToPx(20);
                    // The extra 40 dp leaves a 20 dp margin above the banner and 20 dp below it.
                    int newHeight = contentBitmap.getHeight() + qrcodeBitmap.getHeight() + CommonUtils.dpToPx(40);
                    newBitmap = Bitmap.createBitmap(contentBitmap.getWidth(), newHeight, Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(newBitmap);
                    canvas.drawColor(getResources().getColor(R.color.new_color_box_bg4));
                    Bitmap bg = BitmapFactory.decodeResource(getResources(), R.drawable.bg_singlerecord);
                    // The background is scaled by width alone to the screenshot's width, keeping
                    // its aspect ratio, and bottom-aligned; a 720 px wide background under a 1080
                    // px screenshot is scaled by 1.5. The screenshot is drawn afterwards, so it
                    // covers any overlap at the top.
                    float scale_wid = ((float) contentBitmap.getWidth()) / ((float) bg.getWidth());
                    Matrix matrix = new Matrix();
                    matrix.postScale(scale_wid, scale_wid);
                    Bitmap scaledBackground = Bitmap.createBitmap(bg, 0, 0, bg.getWidth(), bg.getHeight(), matrix, true);
                    int top = newBitmap.getHeight() - scaledBackground.getHeight();
                    Rect bgsrc = new Rect(0, 0, scaledBackground.getWidth(), scaledBackground.getHeight());
                    Rect bgdest = new Rect(0, top, scaledBackground.getWidth(), top + scaledBackground.getHeight());
                    canvas.drawBitmap(scaledBackground, bgsrc, bgdest, null);
                    Rect src = new Rect(0, 0, contentBitmap.getWidth(), contentBitmap.getHeight());
                    Rect dest = new Rect(0, 0, contentBitmap.getWidth(), contentBitmap.getHeight());
                    canvas.drawBitmap(contentBitmap, src, dest, null);

                    Rect qrcodeSrc = new Rect(0, 0, qrcodeBitmap.getWidth(), qrcodeBitmap.getHeight());
                    // The banner is centred horizontally under the screenshot.
                    int qrcodeLeft = (int) ((contentBitmap.getWidth() - qrcodeBitmap.getWidth()) / 2f);
                    int qrcodeTop = contentBitmap.getHeight() + margin;
                    int qrcodeRight = qrcodeLeft + qrcodeBitmap.getWidth();
                    int qrcodeBottom = qrcodeTop + qrcodeBitmap.getHeight();
                    Rect qrcodeDest = new Rect(qrcodeLeft, qrcodeTop, qrcodeRight, qrcodeBottom);
                    canvas.drawBitmap(qrcodeBitmap, qrcodeSrc, qrcodeDest, null);
                } else {
                    // Without a banner the cropped screenshot is shared as is.
                    newBitmap = contentBitmap;
                }
                return newBitmap;
            }
        });
        // Nothing in the streams above runs until the Observable is subscribed; ShareHelper
        // receives it together with the callback that clears sharing.
        ShareHelper.share(this, share, new ShareHelper.OnShareFinishListener() {
            @Override
            public void onShareFinish() {
                sharing = false;
            }
        }, false);
    }
}
