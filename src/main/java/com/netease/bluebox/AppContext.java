/*
 * Application subclass that sets up process-wide services and holds shared state that other
 * classes reach through the static instance. onCreate runs startup in a fixed order: the process
 * check, server and channel lookup, directory creation, fonts, database, API client, image
 * pipeline, and then the account, download and settings managers. Token setup is a second phase:
 * initRequest loads or registers a device token once, and afterInitToken then loads user data,
 * feature settings and server-side config documents. Activity lifecycle callbacks count started
 * activities, and that count switches a 30-second idle check against the server on and off.
 */
package com.netease.bluebox;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.os.Bundle;
import android.widget.Toast;

import com.facebook.common.memory.MemoryTrimType;
import com.facebook.common.memory.MemoryTrimmable;
import com.facebook.common.memory.MemoryTrimmableRegistry;
import com.facebook.common.util.ByteConstants;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.backends.okhttp.OkHttpImagePipelineConfigFactory;
import com.facebook.imagepipeline.cache.MemoryCacheParams;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.netease.bluebox.account.LoginActivity;
import com.netease.bluebox.activity.BaseActivity;
import com.netease.bluebox.api.ApiService;
import com.netease.bluebox.api.ListResponse;
import com.netease.bluebox.api.RequestHeaderToken;
import com.netease.bluebox.api.Response;
import com.netease.bluebox.data.DataControl;
import com.netease.oauth.URSOauth;
import com.netease.oauth.expose.QQAuthConfig;
import com.netease.oauth.expose.SinaWeiboAuthConfig;
import com.netease.oauth.expose.WXAuthConfig;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import unnamed.AccountManager;
import unnamed.AccountLoginManager;
import unnamed.AnalyticsConfig;
import unnamed.Analytics;
import unnamed.AppDataStore;
import unnamed.AppSettings;
import android.support.v7.app.AppCompatDelegate;
import unnamed.AppUpdateInfo;
import unnamed.CommonUtils;
import unnamed.ConfigManager;
import unnamed.CrashHandler;
import unnamed.DatabaseConfig;
import unnamed.DeviceInfo;
import unnamed.DownloadManager;
import unnamed.FeatureManager;
import unnamed.GameDataManager;
import unnamed.GameDownloadManager;
import unnamed.IMManager;
import unnamed.Logger;
import unnamed.MarketChannelReader;
import android.support.multidex.MultiDex;
import unnamed.NoticeItem;
import unnamed.PayManager;
import unnamed.PrefCache;
import unnamed.PushRegistry;
import unnamed.RouteRegistry;
import unnamed.SilentErrorReporter;
import unnamed.StatsManager;

public class AppContext extends Application {

    public boolean disableBarScroll = false;
    public boolean headerScrolling = false;
    public boolean headerScrollBlocked = false;

    /**
     * Assigned as the first step of onCreate, so getInstance returns null for any caller that runs
     * before the application has been created.
     */
    private static AppContext instance;
    /**
     * Default channel; loadServerConfig overwrites it with the market channel, or with this same
     * value if reading the channel throws.
     */
    private String channelName = "YPW";
    /**
     * Default server host, kept unless the manifest meta-data key "SERVER2" holds a usable value
     * (see loadServerConfig).
     */
    private String serverName = ConfigManager.serverHost;
    private String processName;
    //fresco
    private MemoryCacheParams memoryCacheParams;
    private ImagePipelineConfig imagePipelineConfig;
    /**
     * Held weakly so the application object does not keep a finished activity alive; callers must
     * check both the reference and get() for null.
     */
    private WeakReference<BaseActivity> currentActivity;

    /**
     * Filled and emptied by Fresco through the registry passed in initFresco, then walked in
     * onTrimMemory.
     */
    private ArrayList<MemoryTrimmable> memoryTrimmables = new ArrayList<>();
    /**
     * Set in loadServerConfig from the market version, with 0 when none is found or reading it
     * fails.
     */
    public int ecommendAppId = 0;

    public Typeface defaultTypeface;
    public Typeface fjallaTypeface;
    public Typeface ratingTypeface;

    /**
     * Guards initRequest so push and token setup run at most once in the life of this application
     * object.
     */
    private boolean tokenInitialized = false;
    /**
     * Number of activities between onActivityStarted and onActivityStopped; it drives the idle
     * timer in updateTimeCheck.
     */
    private int activityCount = 0;
    /**
     * Non-null only while the idle-check interval is running; updateTimeCheck creates it and
     * clears it.
     */
    Subscription timeCheckSubscription;

    public static AppContext getInstance() {
        return instance;
    }

    public String getServerName() {
        return serverName;
    }

    public String getChannelName() {
        return channelName;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }

    public WeakReference<BaseActivity> getCurrentActivity() {
        return currentActivity;
    }

    /**
     * Passing null clears the reference outright instead of wrapping null in a WeakReference.
     */
    public void setCurrentActivity(BaseActivity currentActivity) {
        if (currentActivity == null) {
            this.currentActivity = null;
        } else {
            this.currentActivity = new WeakReference<>(currentActivity);
        }
    }


    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        processName = CommonUtils.getCurrentProcessName(this);
        Logger.getConfig().getSettings().setEnabled(false);

        Logger.debug("Appcontext Oncreate");

        // Runs before the process check, so the IM manager is set up in secondary processes as
        // well as the main one.
        IMManager.getInstance().init(this);
        // secondary processes skip the main initialisation
        if (processName != null && !processName.equals(this.getPackageName())) {
            if (!processName.contains(":push") && processName.contains("vpn")) {
            }
            return;
        }

        loadServerConfig();
        initServices();
        CrashHandler.getInstance().init(this);

        RouteRegistry.registerRoutes();
        CommonUtils.ensureDirectory(ConfigManager.sdcardAppPath);
        CommonUtils.ensureDirectory(ConfigManager.sdcardDownloadPath);
        CommonUtils.ensureDirectory(ConfigManager.sharePath);
        CommonUtils.ensureDirectory(ConfigManager.iconsPath);
        CommonUtils.ensureDirectory(ConfigManager.startPagePath);
        CommonUtils.ensureDirectory(ConfigManager.videoPath);

        defaultTypeface = Typeface.DEFAULT;
        // Loads both custom fonts from the app's assets; the typeface fields are public so that
        // views can share one instance of each.
        fjallaTypeface = Typeface.createFromAsset(getAssets(), "FjallaOne-Regular.ttf");
        ratingTypeface = Typeface.createFromAsset(getAssets(), "rating_font.ttf");

        initDatabase();
        StatsManager.getInstance().init(this);
        ApiService.getInstance().init();
        IMManager.getInstance().registerObservers();
        initFresco();

        AccountLoginManager.getInstance().init();
        setupOauth();
        AppUpdateInfo.getInstance().init(this);
        GameDataManager.getInstance().init();
        DownloadManager.getInstance().init();
        DownloadManager.getInstance().start();
        GameDownloadManager.getInstance().resumeDownloads();
        DataControl.getInstance().startTimer();
        DeviceInfo.getInstance().noOp();
        AppSettings.getInstance().loadSettings();
        // 2 = night mode on, 1 = night mode off
        AppCompatDelegate.setDefaultNightMode(PrefCache.getAppBoolean("night_mode", false) ? 2 : 1);

        registerActivityCallbacks();
    }


    private void setupOauth() {
        URSOauth.setup(
                new WXAuthConfig("YOUR_WECHAT_APP_ID", "YOUR_WECHAT_APP_SECRET"),
                new QQAuthConfig("YOUR_QQ_APP_ID", "YOUR_QQ_APP_KEY"),
                new SinaWeiboAuthConfig("YOUR_WEIBO_APP_KEY", "YOUR_WEIBO_APP_SECRET", "https://api.weibo.com/oauth2/default.html")
        );
    }

    /**
     * Meant to be called after startup; initToken may finish asynchronously, but the flag is set
     * as soon as that call returns, so a failed device registration is not retried from here
     * (retryGetToken is the separate path).
     */
    public void initRequest() {
        Logger.error("initRequest");
        if (!this.tokenInitialized) {
            PushRegistry.getInstance().initPush();
            initToken();
            this.tokenInitialized = true;
        }
    }

    @Override
    public void onTrimMemory(int level) {
        for (MemoryTrimmable i : this.memoryTrimmables) {
            i.trim(MemoryTrimType.OnSystemLowMemoryWhileAppInBackground);
        }
        super.onTrimMemory(level);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // On a low-memory signal only Fresco's in-memory caches are cleared; its disk caches are
        // left alone.
        Fresco.getImagePipeline().clearMemoryCaches();
    }


    public void closeDatabase() {
        // Closes the shared writable database held by GameDataManager; a null handle is skipped.
        SQLiteDatabase db = GameDataManager.getInstance().getWritableDatabase();
        if (db != null) {
            db.close();
        }
    }




    /**
     * Fills serverName, channelName and ecommendAppId; each lookup falls back to its default on
     * its own, so one failure does not affect the others.
     */
    private void loadServerConfig() {
        try {
            PackageManager packageManager = getPackageManager();
            ApplicationInfo application = packageManager.getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            this.serverName = application.metaData.getString("SERVER2");
            // The meta-data value is ignored when it is missing or still equals the literal
            // "${YPW_SERVER2_VALUE}" text, and the default host is used instead.
            if (this.serverName == null || this.serverName.equals("${YPW_SERVER2_VALUE}")) {
                this.serverName = ConfigManager.serverHost;
            }
        } catch (PackageManager.NameNotFoundException e) {
            this.serverName = ConfigManager.serverHost;
        }

        try {
            this.channelName = MarketChannelReader.getMarketChannel(this, "YPW");
        } catch (Exception e) {
            this.channelName = "YPW";
        }

        try {
            this.ecommendAppId = MarketChannelReader.getMarketVersion(this, 0);
        } catch (Exception e) {
            this.ecommendAppId = 0;
        }

        // The preference is read only when the channel reports a nonzero id. For example, with a
        // market value of 12 and a stored "ecommend_appid" of 30, the field becomes 30; with
        // nothing stored it stays 12. The key is then overwritten with 0.
        if (ecommendAppId != 0){
            this.ecommendAppId = PrefCache.getAppInt("ecommend_appid",ecommendAppId);
            PrefCache.putAppInt("ecommend_appid",0);
        }
    }



    public ImagePipelineConfig getImagePipelineConfig() {
        return this.imagePipelineConfig;
    }

    /**
     * The store is opened only when the "data" directory exists. Any exception is logged and
     * swallowed, so startup continues without the store.
     */
    private void initDatabase() {
        try {
            File dir = this.getDir("data", 0);
            if (dir.exists()) {
                AppDataStore.init(this);
                AppDataStore.open(new DatabaseConfig.Builder()
                        .setDir(dir)
                        .setName("data")
                        .withDefaults()
                        .setVersion(0L)
                        .build());
            }
        } catch (Exception e) {
            Logger.error("initDb error:" + e.toString());
        }
    }

    private void initFresco() {
        this.memoryCacheParams = new MemoryCacheParams(4 * ByteConstants.MB,
                100,
                2 * ByteConstants.MB,
                10,
                4 * ByteConstants.MB);

        // The pipeline uses ApiService's image OkHttp client, so ApiService must be initialised
        // first. The anonymous registry feeds memoryTrimmables, which is how onTrimMemory reaches
        // Fresco's caches.
        imagePipelineConfig = OkHttpImagePipelineConfigFactory.newBuilder(this, ApiService.getInstance().imageClient)
                .setMemoryTrimmableRegistry(new MemoryTrimmableRegistry() {
                    @Override
                    public void registerMemoryTrimmable(MemoryTrimmable trimmable) {
                        memoryTrimmables.add(trimmable);
                    }

                    @Override
                    public void unregisterMemoryTrimmable(MemoryTrimmable trimmable) {
                        memoryTrimmables.remove(trimmable);
                    }
                })
                .setDownsampleEnabled(true)
                .build();

        // Must run before any Fresco drawee view is inflated and before onLowMemory calls
        // Fresco.getImagePipeline().
        Fresco.initialize(this, imagePipelineConfig);
    }

    private void initServices() {
        if (this.channelName != null) {
            String channel = "" + this.channelName;
        }


        // Analytics starts with a default AnalyticsConfig in every main-process launch.
        Analytics.init(this, new AnalyticsConfig());


    }

    /**
     * A stored token lets the post-token steps run at once and on the calling thread. Without one,
     * the device is registered asynchronously, and afterInitToken runs only if that succeeds; on
     * failure it is only logged, so none of the follow-up loads happen.
     */
    private void initToken() {
        AccountManager.loadToken();
        if (AccountManager.hasToken()) {
            afterInitToken();
        } else {
            AccountLoginManager.getInstance().registerDevice().subscribe(
                    (RequestHeaderToken token) -> {
                        afterInitToken();

                    },
                    e -> {
                        Logger.debug("初始化token失败");
                        Logger.debug(e.toString());
                    }
            );
        }

    }

    /**
     * Post-token phase: it sends device info, loads feature settings and app configs, emits the
     * current time on ApiService's trigger subject, and fetches the user's profile, paid games,
     * favourites and reserved games (first page, 50 each). It runs from initToken and from both
     * branches of retryGetToken.
     */
    private void afterInitToken() {
        Logger.debug("afterInitToken");
        ApiService.getInstance().postDeviceInfo();
        FeatureManager.getInstance().loadFeatureConfig();
        ApiService.getInstance().triggerSubject.onNext(System.currentTimeMillis());
        DownloadManager.getInstance().start();
        ConfigManager.getInstance().fetchAppConfigs();

        GameDataManager.getInstance().loadMyUserInfo();
        AppUpdateInfo.getInstance().cancelAppUpdate();
        loadConfigDocs("config_doc");


        // The result and any error are ignored here; subscribing is what starts the load on an IO
        // thread.
        GameDataManager.getInstance().loadPaidGames()
                .subscribeOn(Schedulers.io())
                .subscribe((Set<Integer> games) -> {

                }, error -> {

                });
        GameDataManager.getInstance().loadMyFavoriteGames(0, 50, true);
        AccountManager.fetchReservedGames(0, 50, true);
        PayManager.getInstance().clearPayToken();

    }

    /**
     * Registers the device again and handles the result on the main thread. After showing the
     * invalid-token message, it sends the user to LoginActivity when an activity is alive and runs
     * afterInitToken only once login succeeds; with no live activity it runs afterInitToken
     * directly.
     */
    public void retryGetToken() {
        AccountLoginManager.getInstance().registerDevice()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((RequestHeaderToken token) -> {
                            Logger.debug("retryGetToken success");
                            String token_err_msg = getInstance().getResources().getString(R.string.alert_error_token_invalid);
                            Toast.makeText(instance, token_err_msg, Toast.LENGTH_LONG).show();

                            if (this.currentActivity != null && this.currentActivity.get() != null) {
                                // One-shot listener: every callback removes it, so it reacts to a
                                // single login outcome, and only onSuccess continues with
                                // afterInitToken.
                                AccountLoginManager.getInstance().addListener(new AccountLoginManager.AccountListener() {
                                    @Override
                                    public void onSuccess() {
                                        afterInitToken();
                                        AccountLoginManager.getInstance().removeListener(this);
                                    }

                                    @Override
                                    public void onError(int error) {
                                        AccountLoginManager.getInstance().removeListener(this);
                                    }

                                    @Override
                                    public void onAccountChanged() {
                                        AccountLoginManager.getInstance().removeListener(this);
                                    }

                                    @Override
                                    public void onLogout() {
                                        AccountLoginManager.getInstance().removeListener(this);
                                    }
                                });

                                Intent intent = new Intent(this.currentActivity.get(), LoginActivity.class);
                                this.currentActivity.get().startActivity(intent);
                            } else {
                                afterInitToken();
                            }

                        },
                        e -> {
                            Logger.debug("初始化token失败");
                            Logger.debug(e.toString());
                        }
                );
    }


    /**
     * Fetches the documents for the given position on an IO thread and writes the mapped values on
     * the main thread. A null observable skips the request, and errors go to SilentErrorReporter.
     */
    private void loadConfigDocs(String position) {
        Observable<ListResponse<NoticeItem>> observable = ApiService.getInstance().api.getDocumentsByPosition(position);
        if (observable != null) {
            observable.subscribeOn(Schedulers.io())
                    .unsubscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(response -> {
                        if (response != null && response.data != null) {
                            // Values are collected first and written in one putAppAll call. If two
                            // items share a rank, the later one overwrites the earlier key in the
                            // map.
                            Map<String, String> configs = new HashMap<>();
                            for (NoticeItem item : response.data) {
                                // Items are filtered by the literal "config_doc", not by the
                                // position argument.
                                if ("config_doc".equals(item.position)) {
                                    // The ranks 0 to 8 map to fixed preference keys.
                                    // Ranks 4 to 6 store both the title and the content.
                                    // Unknown ranks and items with another position are
                                    // ignored.
                                    if (item.rank == 0) {
                                        configs.put("social_qq_group", item.content);
                                    } else if (item.rank == 1) {
                                        configs.put("social_wechat", item.content);
                                    } else if (item.rank == 2) {
                                        configs.put("social_weibo", item.content);
                                    } else if (item.rank == 3) {
                                        configs.put("recommend_hint", item.content);
                                    } else if (item.rank == 4) {
                                        configs.put("recommend_game_title", item.title);
                                        configs.put("recommend_game_content", item.content);
                                    } else if (item.rank == 5) {
                                        configs.put("recommend_subject_title", item.title);
                                        configs.put("recommend_subject_content", item.content);
                                    } else if (item.rank == 6) {
                                        configs.put("recommend_suggest_title", item.title);
                                        configs.put("recommend_suggest_content", item.content);
                                    } else if (item.rank == 7) {
                                        configs.put("invite_template", item.content);
                                    } else if (item.rank == 8) {
                                        configs.put("social_qq_group_key", item.content);
                                    }
                                }
                            }
                            PrefCache.putAppAll(configs);
                        }
                    }, new SilentErrorReporter());
        }
    }

    /**
     * Only start and stop are tracked; the other callbacks are empty. A configuration change that
     * starts the new activity before stopping the old one leaves the count above zero, so the
     * timer keeps running.
     */
    void registerActivityCallbacks() {
        registerActivityLifecycleCallbacks(
                new Application.ActivityLifecycleCallbacks() {
                    @Override
                    public void onActivityCreated(Activity activity, Bundle bundle) {
                    }

                    @Override
                    public void onActivityStarted(Activity activity) {
                        activityCount += 1;
                        updateTimeCheck();
                    }

                    @Override
                    public void onActivityResumed(Activity activity) {

                    }

                    @Override
                    public void onActivityPaused(Activity activity) {

                    }

                    @Override
                    public void onActivityStopped(Activity activity) {
                        activityCount -= 1;
                        updateTimeCheck();
                    }

                    @Override
                    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

                    }

                    @Override
                    public void onActivityDestroyed(Activity activity) {

                    }
                });
    }

    /**
     * The timer is created only on the first start while no subscription exists, and is cancelled
     * when the count falls to zero or below. For example, going from 0 to 1 creates it, from 1 to
     * 2 keeps it, and from 1 to 0 unsubscribes and clears it.
     */
    private void updateTimeCheck() {
        Logger.info("AppCount=" + activityCount);
        if (activityCount > 0) {
            if (timeCheckSubscription == null) {
                // Observable.interval emits on RxJava's computation scheduler, so the tick lambda
                // runs off the main thread.
                timeCheckSubscription = Observable.interval(30000, TimeUnit.MILLISECONDS)
                        .subscribe(tick -> {
                            Logger.info("time=" + (System.currentTimeMillis() - ApiService.getInstance().lastActiveTime.get()));
                            // The check runs only when more than 30000 ms have passed since the
                            // API's last activity. For example, with the last request at t=0, a
                            // tick at exactly 30000 ms is skipped (not strictly greater), and the
                            // next tick at 60000 ms calls checkClient if no request happened in
                            // between.
                            if (System.currentTimeMillis() - ApiService.getInstance().lastActiveTime.get() > 30000) {
                                checkClient();
                            }
                        });
            }

        } else {
            if (timeCheckSubscription != null) {
                timeCheckSubscription.unsubscribe();
                timeCheckSubscription = null;
            }
        }
    }

    /**
     * Sends a client check on an IO thread; the response is not used, and both success and error
     * are only logged.
     */
    private void checkClient() {
        Logger.info("client check start");
        ApiService.getInstance().api.clientCheck()
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .subscribe((Response res) -> {
                    Logger.info("client check success");
                }, (Throwable error) -> {
                    Logger.error("client check error:" + error.toString());
                });
    }

}
