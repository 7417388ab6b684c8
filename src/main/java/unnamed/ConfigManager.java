/*
 * Holds app-wide storage paths and server addresses as constants, plus a lazily created singleton
 * that caches online configuration lists keyed by config type. fetchAppConfigs loads every config
 * on an IO thread, keeps only the "user_type" entries and stores them in the map. getConfigs reads
 * that map, so it returns null for a type until a fetch has stored it. Fetch errors are dropped,
 * and the previous list stays in place.
 */
package unnamed;

import android.os.Environment;

import com.netease.bluebox.api.ApiService;
import com.netease.bluebox.api.ListResponse;
import com.netease.bluebox.data.OnlineConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class ConfigManager {

    /**
     * "formal".equals("dev") is always false, so this is always /appvendor/bluebox_debug/ built
     * with the platform separator.
     */
    public static final String appDataPath = File.separator + "appvendor" + File.separator + ("formal".equals("dev") ?
            "bluebox" : "bluebox_debug") + File.separator;

    public static final String downloadPath = appDataPath + "download" + File.separator;

    /**
     * Read once at class load from the external storage directory; the sd-card paths below all
     * extend it and end with a separator.
     */
    public static final String sdcardAppPath = Environment.getExternalStorageDirectory()
            .getAbsolutePath() + appDataPath;

    public static final String sdcardDownloadPath = sdcardAppPath + "download" +
            File.separator;

    public static final String iconsPath = sdcardAppPath + "icons" + File.separator;

    public static final String sharePath = sdcardAppPath + "share" + File.separator;

    public static final String videoPath = sdcardAppPath + "video" + File.separator;

    public static final String obbPath = Environment.getExternalStorageDirectory()
            .getAbsolutePath() + File.separator + "Android" + File.separator + "obb" +
            File.separator;

    public static final String startPagePath = sdcardAppPath + "startpage" + File.separator;

    public static final String debugPath = sdcardAppPath + "debug" + File.separator;

    /**
     * Unlike its neighbours, this path ends without a separator.
     */
    public static final String devicePath = sdcardAppPath + "device";


    /**
     * The same constant comparison always picks the second host.
     */
    public static final String serverHost = "formal".equals("dev") ? "http://203.0.113.10:8081" : "https://portal.example";

    public static final String shareTemplateUrl = serverHost + "/share/post_template/";

    private static ConfigManager instance = null;

    private Map<String, List<OnlineConfig>> configMap = new HashMap<String, List<OnlineConfig>>();

    /**
     * Created on first call; later calls return the same instance.
     */
    public static ConfigManager getInstance() {
        if (instance == null) {
            instance = new ConfigManager();
        }
        return instance;
    }

    public List<OnlineConfig> getConfigs(String confType) {
        return configMap == null ? null : configMap.get(confType);
    }

    /**
     * retry(2) resubscribes up to twice after a failure, so the request runs at most three times
     * before the error action receives the failure.
     */
    public void fetchAppConfigs() {
        ApiService.getInstance().api.getAppConfigs().subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .retry(2)
                .subscribe(new Action1<ListResponse<OnlineConfig>>() {
                    @Override
                    public void call(ListResponse<OnlineConfig> response) {
                        if (response.data != null) {
                            List<OnlineConfig> userTypeConfigs = new ArrayList<OnlineConfig>();
                            for (OnlineConfig config : response.data) {
                                if ("user_type".equals(config.confType)) {
                                    userTypeConfigs.add(config);
                                }
                            }
                            // Each successful fetch replaces the whole "user_type" list; configs
                            // of any other type are never stored.
                            configMap.put("user_type", userTypeConfigs);
                        }

                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        // Failures are swallowed, so a failed fetch leaves getConfigs returning
                        // whatever was stored before, or null.
                        ignoreError(throwable);
                    }

                    private void ignoreError(Throwable throwable) {
                        //ignore
                    }
                });
    }

}
