/*
 * Splash screen that either passes a link straight to the Router on a warm start or shows a
 * start-page image with a countdown before moving on. On Android 6.0 and later it first needs both
 * the storage and phone-state permissions; a missing one opens a dialog that sends the user to app
 * settings, and returning from settings checks them again. Once permissions are settled,
 * startCountdown merges three sources: a skip click, a click on the image and the end of the
 * countdown. The first one to emit decides the target, and navigateNext then opens either the
 * update popup or TopActivity with that target as redirect_url and finishes this screen.
 */
package com.netease.bluebox.activity;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.text.Spanned;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.drawee.view.SimpleDraweeView;
import com.jakewharton.rxbinding.view.RxView;
import com.netease.bluebox.R;
import com.netease.bluebox.api.ApiService;

import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Observer;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

import unnamed.SplashAd;
import unnamed.TipDialog;
import unnamed.AppUpdateInfo;
import unnamed.ImageHelper;
import unnamed.CommonUtils;
import unnamed.Logger;
import unnamed.Logger;
import unnamed.PermissionResult;
import unnamed.PermissionRequester;
import unnamed.ConfigManager;
import unnamed.Router;

public class Welcome extends BaseActivity {
    private SimpleDraweeView welcomeImage;
    private TextView countdownView;
    /**
     * Time of the last back press that showed the exit hint; it is zero until then, so the first
     * press always shows the hint.
     */
    long lastBackPressTime;

    /**
     * Link from a VIEW intent's data, passed on as the redirect target when the countdown ends or
     * is skipped; it is null for a normal launch.
     */
    private String dataUrl;
    /**
     * Jump link from the start-page ad; image clicks are ignored while it is empty.
     */
    private String clickUrl;
    /**
     * Kept so the result handlers can unsubscribe after the first navigation.
     */
    private Subscription startSubscription;
    /**
     * Static, so once navigateNext has run it stays false for the rest of the process, and later
     * VIEW intents go straight to the Router.
     */
    private static boolean isFirstLaunch = true;

    @Override
    protected String getPageName() {
        return "Welcome";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.log("isFirst : " + isFirstLaunch);
        if (isViewIntent()) {
            Uri uri = getIntent().getData();
            // On a warm start, a link the Router can open skips the splash, and redirected makes
            // onPause finish this screen. On a cold start, or when the Router declines, the link
            // is kept in dataUrl and handed on after the splash.
            if (!isFirstLaunch && uri != null) {
                if (Router.builder()
                        .setUri(uri)
                        .open(this)) {
                    redirected = true;
                    return;
                }
            }
            if (uri != null) {
                dataUrl = uri.toString();
            }
        }

        setContentView(R.layout.activity_welcome);

        welcomeImage = (SimpleDraweeView) findViewById(R.id.welcome_image);
        countdownView = (TextView) findViewById(R.id.countdown);
        // The countdown label stays hidden until the first tick with a non-negative count.
        countdownView.setVisibility(View.GONE);
        requestPermissions();
    }

    private void requestPermissions() {
        // Below API 23 permissions are granted at install time, so the countdown starts right
        // away.
        if (Build.VERSION.SDK_INT >= 23) {
            Logger.d("YPW Permission", "Try to get READ_EXTERNAL_STORAGE and READ_PHONE_STATE permission");

            PermissionRequester prm = new PermissionRequester(this);
            prm.requestEach(Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.READ_PHONE_STATE)
                    .subscribe(new Observer<PermissionResult>() {
                        // Counters for this one subscription: one result arrives per permission,
                        // and the decision waits until both have arrived.
                        private int permissionCount = 0;
                        private boolean readStorageGranted = false;
                        private boolean readPhoneGranted = false;

                        @Override
                        public void onNext(PermissionResult result) {
                            handleResult(result);
                        }

                        @Override
                        public void onCompleted() {
                        }

                        @Override
                        public void onError(Throwable e) {
                        }

                        public void handleResult(PermissionResult result) {
                            Logger.d("YPW Permission", "Get permission result: " + result.granted);
                            permissionCount++;
                            if (result.name.equals(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                                readStorageGranted = result.granted;
                            } else if (result.name.equals(Manifest.permission.READ_PHONE_STATE)) {
                                readPhoneGranted = result.granted;
                            }
                            // State 1 means only storage is missing, 2 means only phone state is
                            // missing and 3 means both are; checkPermissions uses the same
                            // mapping.
                            if (permissionCount == 2) {
                                if (readStorageGranted && readPhoneGranted) {
                                    startCountdown();
                                } else {
                                    if (readPhoneGranted) {
                                        showPermissionDialog(1);
                                    } else if (readStorageGranted) {
                                        showPermissionDialog(2);
                                    } else {
                                        showPermissionDialog(3);
                                    }
                                }
                            }
                        }
                    });
        } else {
            startCountdown();
        }
    }

    /**
     * Runs after the return from app settings. It reads the current grants without prompting again
     * and goes to the countdown or to the dialog, using the same state mapping.
     */
    private void checkPermissions() {
        if (Build.VERSION.SDK_INT >= 23) {
            Logger.d("YPW Permission", "Check READ_EXTERNAL_STORAGE and READ_PHONE_STATE permission");
            PermissionRequester prm = new PermissionRequester(this);
            boolean readStorage = prm.isGranted(Manifest.permission.READ_EXTERNAL_STORAGE);
            boolean readPhone = prm.isGranted(Manifest.permission.READ_PHONE_STATE);
            if (readStorage && readPhone) {
                startCountdown();
            } else {
                if (readPhone) {
                    Logger.d("YPW Permission", "Permission READ_EXTERNAL_STORAGE is not granted.");
                    showPermissionDialog(1);
                } else if (readStorage) {
                    Logger.d("YPW Permission", "Permission READ_PHONE_STATE is not granted.");
                    showPermissionDialog(2);
                } else {
                    Logger.d("YPW Permission", "Permission READ_EXTERNAL_STORAGE and READ_PHONE_STATE is not granted.");
                    showPermissionDialog(3);
                }
            }
        } else {
            startCountdown();
        }
    }

    /**
     * The dialog and the state it was built for, which let showPermissionDialog reuse it.
     */
    private Dialog permissionDialog;
    private int permissionState = 0;

    private void showPermissionDialog(int state) {
        // Rebuilds only when there is no dialog yet or the set of missing permissions has changed;
        // states outside 1 to 3 return without showing anything.
        if (permissionDialog == null || state != permissionState) {
            permissionState = state;
            Spanned content = null;
            if (state == 1) {
                content = Html.fromHtml("为了保证您能正常使用，请在设置-应用-游品位-权限中开启<font color=\"#00b4b4\">读写手机存储</font>权限");
            } else if (state == 2) {
                content = Html.fromHtml("为了保证您能正常使用，请在设置-应用-游品位-权限中开启<font color=\"#00b4b4\">获取手机信息</font>权限");
            } else if (state == 3) {
                content = Html.fromHtml("为了保证您能正常使用，请在设置-应用-游品位-权限中开启<font color=\"#00b4b4\">读写手机存储和获取手机信息</font>权限");
            } else {
                return;
            }
            permissionDialog = TipDialog.create(
                    this,
                    "权限申请",
                    content,
                    "取消", "去设置", new TipDialog.Callback() {
                        @Override
                        public void onNegative() {
                            // Declining the trip to settings closes the splash without navigating.
                            permissionDialog.dismiss();
                            finish();
                        }
                        @Override
                        public void onPositive() {
                            permissionDialog.dismiss();
                            Uri packageURI = Uri.parse("package:" + getPackageName());
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageURI);
                            // Each trip to settings uses a fresh request code, and
                            // onActivityResult rechecks only for the latest one; starting from
                            // 100, the first trip uses 101.
                            requestCode++;
                            startActivityForResult(intent, requestCode);
                        }
                    });
        }
        permissionDialog.show();
    }

    private int requestCode = 100;

    /**
     * Builds the splash pipeline and subscribes to it together with the two click sources.
     */
    private void startCountdown() {
        Observable<String> splash = Observable
                .create(new Observable.OnSubscribe<Object>() {
                    @Override
                    public void call(Subscriber<? super Object> subscriber) {
                        // The directories are created inside the Observable, so this runs at
                        // subscription time on the subscribing thread, before the start-page
                        // request.
                        CommonUtils.makeDirs(ConfigManager.sdcardAppPath);
                        CommonUtils.makeDirs(ConfigManager.sdcardDownloadPath);
                        CommonUtils.makeDirs(ConfigManager.sharePath);
                        CommonUtils.makeDirs(ConfigManager.iconsPath);
                        CommonUtils.makeDirs(ConfigManager.startPagePath);
                        CommonUtils.makeDirs(ConfigManager.videoPath);
                        subscriber.onStart();
                        subscriber.onNext(1);
                        subscriber.onCompleted();
                    }
                })
                .flatMap(new Func1<Object, Observable<SplashAd>>() {
                    @Override
                    public Observable<SplashAd> call(Object sth) {
                        // The request runs on the io scheduler and delivers on the main thread,
                        // where doOnNext loads the image into the view.
                        return ApiService.getInstance().api.getStartPage("YOUR_START_PAGE_KEY").
                                subscribeOn(Schedulers.io()).
                                unsubscribeOn(Schedulers.io()).
                                observeOn(AndroidSchedulers.mainThread());
                    }
                })
                .onErrorReturn(new Func1<Throwable, SplashAd>() {
                    @Override
                    public SplashAd call(Throwable throwable) {
                        // A failed request becomes an empty ad, so the countdown still runs
                        // instead of the chain ending.
                        return new SplashAd();
                    }
                })
                .doOnNext(new Action1<SplashAd>() {
                    @Override
                    public void call(SplashAd ad) {
                        ImageHelper.loadImageDefault(welcomeImage, ad.url);
                    }
                })
                .flatMap(new Func1<SplashAd, Observable<Long>>() {
                    @Override
                    public Observable<Long> call(SplashAd ad) {
                        // Splits the duration so the first tick lands after the leftover
                        // milliseconds and later ticks come every second. For 3500 ms, ticks at
                        // 500, 1500, 2500 and 3500 ms map to counts 3, 2, 1 and 0, so the label
                        // shows 3s, 2s, 1s and 0s and the screen moves on after 3.5 s. With 3000
                        // ms the first tick is immediate and shows 3s.
                        long duration = ad == null ? 3000 : ad.duration;
                        final long period = duration % 1000; // compensate millis
                        final long second = duration / 1000;
                        // Stored in a field because the image-click stream reads it later.
                        clickUrl = ad == null ? null : ad.jumpUrl;

                        return Observable
                                .interval(period, 1000, TimeUnit.MILLISECONDS)
                                .map(new Func1<Long, Long>() {
                                    @Override
                                    public Long call(Long count) {
                                        return second - count;
                                    }
                                });
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(new Action1<Long>() {
                    @Override
                    public void call(Long count) {
                        if (count >= 0) {
                            countdownView.setVisibility(View.VISIBLE);
                            countdownView.setText(String.format("跳过 %ds", count));
                        }
                    }
                })
                .filter(new Func1<Long, Boolean>() {
                    @Override
                    public Boolean call(Long count) {
                        return count == 0;
                    }
                })
                .map(new Func1<Long, String>() {
                    @Override
                    public String call(Long count) {
                        // When the countdown ends it hands on the deep-link target, which is null
                        // for a plain launch.
                        return dataUrl;
                    }
                });

        // An image click navigates to the ad's jump link only when the ad supplied one.
        Observable<String> clickObservable = RxView.clicks(welcomeImage)
                .filter(new Func1<Void, Boolean>() {
                    @Override
                    public Boolean call(Void aVoid) {
                        return !CommonUtils.isEmpty(clickUrl);
                    }
                })
                .map(new Func1<Void, String>() {
                    @Override
                    public String call(Void aVoid) {
                        return clickUrl;
                    }
                });

        // The skip label, the image and the countdown race each other. first() keeps only the
        // earliest target, and the handlers unsubscribe so the click listeners and the timer stop.
        startSubscription = Observable.merge(RxView.clicks(countdownView)
                .map(new Func1<Void, String>() {
                    @Override
                    public String call(Void aVoid) {
                        return dataUrl;
                    }
                }), clickObservable, splash)
                .first()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<String>() {
                    @Override
                    public void call(String next) {
                        navigateNext(next);
                        startSubscription.unsubscribe();
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        // Any error, including first() completing with nothing emitted, still
                        // navigates with dataUrl, so the user never stays on the splash.
                        navigateNext(dataUrl);
                        startSubscription.unsubscribe();
                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the result of the latest trip to settings triggers a recheck.
        if (requestCode == this.requestCode) {
            checkPermissions();
        }
    }

    /**
     * Set when the Router opened the link directly; onPause then finishes this screen.
     */
    private boolean redirected = false;

    @Override
    protected void onPause() {
        super.onPause();
        if (redirected) {
            finish();
        }
        // The slide transition is applied on every pause, not only when redirected is set.
        overridePendingTransition(R.anim.anim_right_in, R.anim.anim_right_out);
    }

    private void navigateNext(String target) {

        // A screen that is already finishing, for example after the dialog's cancel button, does
        // not navigate.
        if (!isFinishing()) {
            // When an update is due to be shown, markPrompted is recorded first, and the popup
            // with type 4 receives the redirect target in place of TopActivity.
            if (AppUpdateInfo.getInstance().hasNewVersion() && AppUpdateInfo.getInstance().shouldPrompt()) {
                AppUpdateInfo.getInstance().markPrompted();
                Intent intent = new Intent(this, PopupActivity.class);
                intent.putExtra("type", 4);
                intent.putExtra("redirect_url", target);
                startActivity(intent);
                overridePendingTransition(-1, -1);
            } else {
                Intent intent = new Intent(this, TopActivity.class);
                intent.putExtra("redirect_url", target);
                startActivity(intent);
            }
            // Clearing the static flag sends later VIEW intents to the Router before any splash is
            // shown.
            isFirstLaunch = false;
            finish();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 2秒内按两次退出应用
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // A second back press within 2000 ms of the hint finishes the screen; otherwise the
            // time is reset and the hint is shown again.
            if (System.currentTimeMillis() - lastBackPressTime > 2000) {
                lastBackPressTime = System.currentTimeMillis();
                Toast.makeText(this, "再按一次退出应用", Toast.LENGTH_SHORT).show();
            } else {
                finish();
            }
        }
        // Every key, back included, is reported as not handled.
        return false;
    }

    private boolean isViewIntent() {
        // Only ACTION_VIEW launches carry a link, which is either routed or kept as dataUrl.
        return getIntent() != null && Intent.ACTION_VIEW.equals(getIntent().getAction());
    }
}
