/*
 * Keeps the app's user settings in memory and persists them in the private "Setting"
 * SharedPreferences. loadSettings opens the preferences, creates the shared editor, reads each
 * stored value and pushes the Wi-Fi-only flag to DownloadManager. Each setter calls loadSettings
 * first if the editor does not exist yet, then writes and commits only when the value changed.
 * Getters return the in-memory fields, so before loadSettings has run they give the field
 * defaults: empty path, Wi-Fi only on, delete after installation off.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import com.netease.bluebox.AppContext;

import java.io.File;

public class AppSettings {

    private static AppSettings instance;

    private SharedPreferences preferences;
    /**
     * Null until loadSettings runs; the setters use this null check to load lazily.
     */
    private SharedPreferences.Editor editor;

    private String downloadPath = "";

    private boolean downloadWifiOnly = true;			// 只能wifi网络下下载
    private boolean deleteFilesAfterInstallation = false;	// 安装后删除文件
    private boolean playWelcomeAnim = true;			// 播放欢迎动画
    private boolean showDownloadHistory = true;			// 显示下载历史

    private String searchGameHistory = "";				// 搜索页历史
    private String searchTeamHistory = "";				// 搜索页历史

    private String deleteApkInfo = "";					// 删除apk安装包

    private AppSettings(){}

    public static AppSettings getInstance(){
        if (instance == null)
            instance = new AppSettings();
        return instance;
    }

    public void setDeleteFilesAfterInstallation(boolean deleteAfterInstallation){

        // Loading first also overwrites the in-memory value from storage, so the comparison below
        // is against what was stored, not against the field default.
        if(editor == null){
            loadSettings();
        }

        if (deleteFilesAfterInstallation != deleteAfterInstallation) {
            deleteFilesAfterInstallation = deleteAfterInstallation;
            editor.putBoolean("DeleteFilesAfterInstallation", deleteFilesAfterInstallation);
            editor.commit();
        }
        // Runs on every call with false, even when the value was already false, so the download
        // records are cleared each time.
        if (!deleteAfterInstallation){
            DownloadManager.getInstance().clearRecords();
        }
    }

    public void setDownloadPath(String path) {

        if(editor == null){
            loadSettings();
        }

        if (!this.downloadPath.equals(path)) {
            this.downloadPath = path;
            editor.putString("ChangeDownloadPath", this.downloadPath);
            editor.commit();
        }
    }

    public void setDownloadWifiOnly(boolean downloadWifiOnly) {

        if(editor == null){
            loadSettings();
        }

        if(downloadWifiOnly != this.downloadWifiOnly) {
            this.downloadWifiOnly = downloadWifiOnly;
            editor.putBoolean("DownloadWifiOnly", this.downloadWifiOnly);
            editor.commit();
            // Only a real change is pushed here; loadSettings already pushed the stored value.
            DownloadManager.getInstance().setDownloadWifiOnly(this.downloadWifiOnly);
        }
    }

    public String getDownloadPath(){
        return downloadPath;
    }

    public boolean isDownloadWifiOnly(){
        return downloadWifiOnly;
    }

    public boolean isDeleteFilesAfterInstallation(){
        return deleteFilesAfterInstallation;
    }

    public void loadSettings() {
        preferences = AppContext.getInstance().getSharedPreferences("Setting", Context.MODE_PRIVATE);
        editor = preferences.edit();

        // 下载使能设置
        downloadWifiOnly = preferences.getBoolean("DownloadWifiOnly", true);
        // Pushed on every load so DownloadManager follows the stored flag even if no setter is
        // ever called.
        DownloadManager.getInstance().setDownloadWifiOnly(downloadWifiOnly);

        // 删除文件设置
        deleteFilesAfterInstallation = preferences.getBoolean("DeleteFilesAfterInstallation", true);

        {
            // 搜索历史
            searchGameHistory = preferences.getString("SearchGameHistory", "");
            searchTeamHistory = preferences.getString("SearchTeamHistory", "");
        }

        {
            // 删除apk
            deleteApkInfo = preferences.getString("DeleteApkInfo", "");
        }

        // 欢迎动画设置
        playWelcomeAnim = preferences.getBoolean("PlayWelcomeAnim",true);

        // 显示历史记录
        showDownloadHistory = preferences.getBoolean("ShowDownloadHistory",true);

        // 下载路径
        downloadPath = preferences.getString("ChangeDownloadPath", ConfigManager.sdcardDownloadPath);

        // A custom path that is missing, or exists as a plain file, is created with mkdirs. If
        // that fails, the field falls back to the default sdcard path in memory only, while the
        // stored "ChangeDownloadPath" keeps the custom value. Example: a stored path whose parent
        // cannot be written fails mkdirs, so getDownloadPath returns
        // ConfigManager.sdcardDownloadPath until a setter stores something else.
        if(!downloadPath.equals(ConfigManager.sdcardDownloadPath)){
            File dir = new File(downloadPath);
            if (!dir.exists() || !dir.isDirectory()) {

                boolean res = dir.mkdirs();
                if (!res) { //创建目录失败

                    //转换到默认路径
                    downloadPath = ConfigManager.sdcardDownloadPath;
                }
            }
        }
    }

    public String getDeleteApkInfo() {
        return deleteApkInfo;
    }

    public void setDeleteApkInfo(String deleteApkInfo) {

        if(editor == null){
            loadSettings();
        }

        if(!this.deleteApkInfo.equals(deleteApkInfo)) {
            this.deleteApkInfo = deleteApkInfo;
            editor.putString("DeleteApkInfo", this.deleteApkInfo);
            editor.commit();
        }
    }

}
