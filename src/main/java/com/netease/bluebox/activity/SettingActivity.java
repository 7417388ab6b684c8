/*
 * Builds the settings screen, where each toggle button's selected state is the stored on/off value
 * for one preference, plus cache and download size readouts with clear actions, an update check
 * and a download directory picker. onCreate reads every stored value into the views, then
 * SettingClickListener flips a toggle and writes its new state back to AppSettings, PrefCache or
 * the server. The update check runs once per screen and fills the AppUpdateInfo singleton, and the
 * versionChecked flag gates the update label's click until that check has succeeded. The activity
 * registers with GameDataManager in onCreate and unregisters in onDestroy, and in between the
 * callbacks keep the daily push toggle in step with the current user.
 */
package com.netease.bluebox.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.netease.bluebox.AppContext;
import com.netease.bluebox.R;
import com.netease.bluebox.api.ApiService;
import com.netease.bluebox.api.Response;
import com.netease.bluebox.data.User;
import com.netease.bluebox.view.KzTintableImageView;

import java.io.File;
import java.util.List;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

import unnamed.AccountManager;
import unnamed.ActivityErrorReporter;
import unnamed.AppSettings;
import android.support.v7.app.AppCompatDelegate;
import unnamed.AppUpdateInfo;
import unnamed.CommonUtils;
import unnamed.ConfigManager;
import unnamed.FileDeleter;
import unnamed.GameDataManager;
import unnamed.GameDownloadManager;
import unnamed.PrefCache;
import unnamed.ToastUtils;
import unnamed.VectorDrawableUtils;
import unnamed.VideoProxyServer;

/**
 * Implements GameDataManager.DataListener so that user info loaded or changed elsewhere updates
 * the daily push toggle.
 */
public class SettingActivity extends SecondaryBaseActivity implements GameDataManager.DataListener {


    @Override
    protected String getPageName() {
        return "Settings";
    }

    /**
     * For these toggles, selected means on, and refreshSettingStates fills them from storage.
     */
    KzTintableImageView keepApkButton;
    KzTintableImageView flowOptimizationButton;
    KzTintableImageView pushDailyButton;
    KzTintableImageView autoUpdateButton;
    KzTintableImageView autoCompleteButton;

    TextView cacheSizeText;
    View clearCacheView;

    TextView apkSizeText;
    View clearApkView;

    TextView versionText;
    TextView versionUpdateText;
    /**
     * Becomes true after the first successful update response and never goes back, so later
     * responses leave the label alone and clicks do nothing before it.
     */
    private boolean versionChecked = false;
    View changePathView;
    TextView downloadPathText;
    View inviteFriendsView;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        initAppBar(R.id.activity_setting_appbar, VectorDrawableUtils.getTintedVector(R.drawable.icon_72_goback, R.color.ColorIconSecondary), "系统设置", null, null, null,null);
        // The back button is the app bar icon, so the back listener below goes on that icon.
        backButton = appBarIcon;
        nightModeButton = (KzTintableImageView) findViewById(R.id.setting_night_btn);
        // Night mode defaults to off when no value has been stored.
        nightModeButton.setSelected(PrefCache.getAppBoolean("night_mode", false));
        keepApkButton = (KzTintableImageView) findViewById(R.id.activity_setting_keepapk_button);
        flowOptimizationButton = (KzTintableImageView) findViewById(R.id.activity_setting_flowoptimization_button);
        pushDailyButton = (KzTintableImageView) findViewById(R.id.activity_setting_push_daily);
        autoUpdateButton = (KzTintableImageView) findViewById(R.id.activity_setting_autoupdate_button);
        autoCompleteButton = (KzTintableImageView) findViewById(R.id.activity_setting_autocomplete_button);
        cacheSizeText = (TextView) findViewById(R.id.activity_setting_cachesize_textview);
        clearCacheView = findViewById(R.id.setting_clear_cache);
        apkSizeText = (TextView) findViewById(R.id.activity_setting_apksize_textview);
        clearApkView = findViewById(R.id.setting_clear_apk);
        versionText = (TextView) findViewById(R.id.setting_version);
        versionUpdateText = (TextView) findViewById(R.id.setting_version_update);
        changePathView = findViewById(R.id.setting_change_path);
        downloadPathText =(TextView)findViewById(R.id.download_path);

        // Each view gets its own listener instance, but onClick picks its branch by comparing the
        // view with the fields, so the instances act the same.
        changePathView.setOnClickListener(new SettingClickListener());
        nightModeButton.setOnClickListener(new SettingClickListener());
        keepApkButton.setOnClickListener(new SettingClickListener());
        flowOptimizationButton.setOnClickListener(new SettingClickListener());
        autoUpdateButton.setOnClickListener(new SettingClickListener());

        autoCompleteButton.setOnClickListener(new SettingClickListener());
        this.pushDailyButton.setOnClickListener(new SettingClickListener());
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Shows the size once at start; the clear handler calls it again after deleting.
        refreshCacheSize();
        clearCacheView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears app cache, cache directories, the video folder and the video proxy cache,
                // then recomputes the size so the label shows what is left.
                FileDeleter.clearCache(SettingActivity.this);
                FileDeleter.clearCacheDirs(SettingActivity.this);

                FileDeleter.deleteFolder(ConfigManager.videoPath);

                VideoProxyServer.getInstance().clearCache();

                refreshCacheSize();

                ToastUtils.showToast(SettingActivity.this, "缓存已清除！");
                // The stored account switch list is removed along with the files.
                PrefCache.removeApp("switch_account_list");
            }
        });

        // Measures the current download directory; clearing deletes APK files and then measures
        // again.
        refreshApkSize();
        clearApkView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FileDeleter.deleteApkFiles();
                refreshApkSize();
                ToastUtils.showToast(SettingActivity.this, "安装包已清空！");
            }
        });

        inviteFriendsView = findViewById(R.id.setting_invite_friends);
        inviteFriendsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SettingActivity.this, AboutUsActivity.class);
                startActivity(intent);
            }
        });
        interactView = findViewById(R.id.setting_interact_with_yo);
        interactView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SettingActivity.this, InteractWithYoActivity.class);
                startActivity(intent);
            }
        });
        findViewById(R.id.setting_netinfo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        versionText.setText("当前版本：" + CommonUtils.getVersionName());
        // Until the check finishes the label reads as checking and cannot be clicked.
        versionUpdateText.setText("检查更新中");
        versionUpdateText.setClickable(false);
        versionUpdateText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the update popup only once the check is done and AppUpdateInfo reports a
                // newer version.
                if (versionChecked && AppUpdateInfo.getInstance().hasNewVersion()) {
                    Intent intent = new Intent(SettingActivity.this, PopupActivity.class);
                    intent.putExtra("type", 5);
                    startActivity(intent);
                    overridePendingTransition(-1, -1);
                }
            }
        });

        refreshSettingStates();
        // Registers before asking for user info, so the callback for that load reaches this
        // screen.
        GameDataManager.getInstance().addListener(102, this);
        GameDataManager.getInstance().loadMyUserInfo();

        checkLatestVersion();


    }

    /**
     * Requests the latest release for the current version code and package on the io scheduler,
     * handles it on the main thread, and is bound to the activity lifecycle so a late response
     * does not reach a finished screen.
     */
    private void checkLatestVersion() {


        ApiService.getInstance().api.getLatestReleaseWithPackage(AppUpdateInfo.getInstance().currentVersionCode, AppContext.getInstance().getPackageName())
                .subscribeOn(Schedulers.io()).unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .compose(this.<Response>bindToLifecycle())
                .subscribe(new Action1<Response>() {
                    @Override
                    public void call(Response response) {
                        // The previous latest code is kept to tell whether the server reports a
                        // different release.
                        int oldLatestCode = AppUpdateInfo.getInstance().latestVersionCode;
                        Integer latestVersionCode = (Integer)response.getAdditionalProperties("latest_version_code");
                        // A missing latest_version_code keeps the earlier value instead of
                        // clearing it.
                        if (latestVersionCode != null) {
                            AppUpdateInfo.getInstance().latestVersionCode = latestVersionCode;
                        }

                        AppUpdateInfo.getInstance().latestVersionName = (String)response.getAdditionalProperties("latest_version_name");
                        Boolean needUpdate = (Boolean)response.getAdditionalProperties("need_update");
                        // Missing booleans become false and a missing size becomes 0, so the
                        // fields are always set even on partial responses.
                        AppUpdateInfo.getInstance().needUpdate = needUpdate == null ? false : needUpdate.booleanValue();
                        AppUpdateInfo.getInstance().updateUrl = (String)response.getAdditionalProperties("update_url");
                        AppUpdateInfo.getInstance().updateMsg = (String)response.getAdditionalProperties("update_msg");
                        Integer size = (Integer)response.getAdditionalProperties("size");
                        AppUpdateInfo.getInstance().size = size == null ? 0L : size.intValue();
                        Boolean noDisturb = (Boolean)response.getAdditionalProperties("no_disturb");
                        AppUpdateInfo.getInstance().noDisturb = noDisturb == null ? false : noDisturb.booleanValue();
                        // If the reported release changed while an update download task exists,
                        // the stored download state is reset with false.
                        if (oldLatestCode != AppUpdateInfo.getInstance().latestVersionCode && GameDownloadManager.getInstance().appUpdateTask != null) {
                            AppUpdateInfo.getInstance().updateDownloadState(false);
                        }

                        // Only the first successful response sets the label; for example, with no
                        // newer version it shows the up-to-date text and stays unclickable.
                        if (!versionChecked) {
                            if (!AppUpdateInfo.getInstance().hasNewVersion()) {
                                versionUpdateText.setText("已是最新版本");
                                versionUpdateText.setClickable(false);
                            } else {
                                versionUpdateText.setText("点击更新（最新版：" + AppUpdateInfo.getInstance().latestVersionName + "）");
                                versionUpdateText.setClickable(true);
                            }

                            versionChecked = true;
                        }
                    }
                }, new Action1<Throwable>() {
                    // Failures are ignored, so the label keeps its checking text and stays
                    // unclickable.
                    @Override
                    public void call(Throwable throwable) {

                    }
                });
    }

    /**
     * Reloads every toggle and the path label from storage; flowOptimizationButton shows the Wi-Fi
     * only flag and keepApkButton shows the delete-after-installation flag.
     */
    private void refreshSettingStates() {
        flowOptimizationButton.setSelected(AppSettings.getInstance().isDownloadWifiOnly());
        keepApkButton.setSelected(AppSettings.getInstance().isDeleteFilesAfterInstallation());
        autoUpdateButton.setSelected(PrefCache.getAppBoolean("auto_update", false));
        autoCompleteButton.setSelected(PrefCache.getAppBoolean("auto_complete", false));
        refreshPushDailyState();

        downloadPathText.setText(AppSettings.getInstance().getDownloadPath());
    }

    /**
     * Adds internal and external cache sizes, for example 3 MB plus 2 MB gives a formatted 5 MB;
     * any exception, such as getExternalCacheDir returning null when external storage is
     * unavailable, leaves the previous text.
     */
    private void refreshCacheSize() {
        try {
            long size = FileDeleter.getSize(getCacheDir());
            long sizeExternal = FileDeleter.getSize(getExternalCacheDir());
            cacheSizeText.setText(CommonUtils.formatFileSize(size + sizeExternal));
        } catch (Exception e ) {

        }


    }

    /**
     * Counts everything under the download directory, not only APKs; on an exception the label
     * keeps its old text.
     */
    private void refreshApkSize() {
        try {
            long apkSize = FileDeleter.getSize(new File(AppSettings.getInstance().getDownloadPath()));
            apkSizeText.setText(CommonUtils.formatFileSize(apkSize));
        } catch (Exception e) {
        }
    }

    @Override
    protected void onDestroy() {
        // Unregisters before the activity is torn down so the manager stops calling into this
        // screen.
        GameDataManager.getInstance().removeListener(this);
        super.onDestroy();
    }

    ImageView backButton;
    private View interactView;
    KzTintableImageView nightModeButton;

    /**
     * Sends the edited user to the server and, on success, makes the returned user the current
     * one; errors go to ActivityErrorReporter.
     */
    private void updateUserNotifySetting(User user) {
        ApiService.getInstance().api.updateUserInfoRx(user)
                .subscribeOn(Schedulers.io()).unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .compose(this.<User>bindToLifecycle())
                .subscribe(new Action1<User>() {
                    @Override
                    public void call(User user) {
                        AccountManager.setCurrentUser(user);
                    }
                }, new ActivityErrorReporter(this));
    }

    /**
     * Whatever the type or payload, both callbacks only re-read the push state.
     */
    @Override
    public void onDataChangedWithPayload(int type, Object oldPayload, Bundle extra) {
        refreshPushDailyState();
    }

    @Override
    public void onDataChanged(int type, Bundle extra) {
        refreshPushDailyState();
    }

    private void refreshPushDailyState() {
        // Logged-out users see the toggle on; logged-in users see it on when notifyType is 0.
        boolean selected = !AccountManager.isLoggedIn() || AccountManager.getCurrentUser().notifyType == 0;
        pushDailyButton.setSelected(selected);
    }

    class SettingClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // The view flips first, so each branch below saves the new state; changePathView also
            // flips although only the dialog follows.
            v.setSelected(!v.isSelected());
            if (v == flowOptimizationButton) {
                AppSettings.getInstance().setDownloadWifiOnly(v.isSelected());
            } else if (v == keepApkButton) {
                AppSettings.getInstance().setDeleteFilesAfterInstallation(v.isSelected());
            } else if (v == autoUpdateButton) {
                PrefCache.putAppBoolean("auto_update", v.isSelected());
            } else if (v == autoCompleteButton) {
                PrefCache.putAppBoolean("auto_complete", v.isSelected());
            }else if (v == pushDailyButton) {
                // When logged out nothing is saved, and the next refreshPushDailyState sets the
                // toggle back to on.
                if (AccountManager.isLoggedIn()) {
                    // A clone is edited so the current user keeps its old value until the server
                    // confirms.
                    User me = AccountManager.getCurrentUser().clone();
                    // Selected maps to 0, the same mapping refreshPushDailyState reads back.
                    me.notifyType = pushDailyButton.isSelected() ? 0 : 1;
                    updateUserNotifySetting(me);
                }
            } else if (v == nightModeButton) {

                PrefCache.putAppBoolean("night_mode", v.isSelected());
                // In AppCompatDelegate, 2 is MODE_NIGHT_YES and 1 is MODE_NIGHT_NO; recreate
                // rebuilds the screen so the new theme takes effect.
                AppCompatDelegate.setDefaultNightMode(v.isSelected()? 2 : 1);
                recreate();
            } else if (v == changePathView) {
                showDownloadPathDialog();
            }
        }
    }

    /**
     * Shows a cancelable dialog listing the available download directories, with the current one
     * marked.
     */
    private void showDownloadPathDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        View root = LayoutInflater.from(this).inflate(R.layout.dialog_download_path, null);

        builder.setView(root);
        builder.setCancelable(true);
        ListView listView = (ListView) root.findViewById(R.id.list);


        final DownloadPathAdapter adapter = new DownloadPathAdapter();
        // The same list backs both adapter and click handler, so a clicked position maps to the
        // shown row.
        final List<String> paths = CommonUtils.getAvailableDownloadDirs(this);
        adapter.setPaths(paths);
        listView.setAdapter(adapter);

        final AlertDialog dialog = builder.create();
        dialog.show();
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String path = paths.get(position);
                // Tapping the current directory does nothing and keeps the dialog open; another
                // directory is saved, shown, measured for APK size and the dialog closes.
                if (!path.equals(AppSettings.getInstance().getDownloadPath())) {
                    AppSettings.getInstance().setDownloadPath(path);
                    downloadPathText.setText(AppSettings.getInstance().getDownloadPath());

                    refreshApkSize();
                    dialog.dismiss();
                }
            }
        });
    }

    /**
     * Rows for the path dialog; paths is set once through setPaths, which redraws the list.
     */
    public class DownloadPathAdapter extends BaseAdapter {
        List<String> paths;
        public void setPaths(List<String> paths) {
            this.paths = paths;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // A null list gives an empty dialog instead of an exception.
            return paths == null ? 0 : paths.size();
        }

        @Override
        public Object getItem(int position) {
            return paths.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is inflated on every call, and convertView is not reused.
            View view = View.inflate(parent.getContext(), R.layout.item_download_path, null);
            TextView name = (TextView) view.findViewById(R.id.name);
            ImageView select = (ImageView) view.findViewById(R.id.select);

            String path = paths.get(position);
            // The path matching sdcardDownloadPath is labelled as phone storage, others as memory
            // card plus position, for example position 1 gives "内存卡1".
            if (path.equals(ConfigManager.sdcardDownloadPath)) {
                name.setText("手机内存");
            } else {
                name.setText("内存卡" + position);
            }
            // The row for the current download path gets the checked icon, and all other rows get
            // the plain radio icon.
            if (path.equals(AppSettings.getInstance().getDownloadPath())) {
                select.setImageDrawable(VectorDrawableUtils.getTintedVector(R.drawable.icon_60_checkbox_select, R.color.ColorIconPrimary));
            } else {
                select.setImageDrawable(VectorDrawableUtils.getTintedVector(R.drawable.icon_60_radio_normal, R.color.ColorIconSecondary));
            }
            return view;
        }

    }
}
