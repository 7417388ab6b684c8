/*
 * Fetches the "function_switch" feature configuration from the API in the background, parses the
 * JSON into a FeatureList and serves per-feature properties from it. loadFeatureConfig starts the
 * request. On a successful parse, handleConfig replaces the whole list; success or not, it then
 * posts an RxBus event tagged "scl" on the main thread so listeners can re-read properties. Until
 * a parse succeeds, features stays the empty list built in the constructor, so getFeatureProperty
 * returns null.
 */
package unnamed;

import com.fasterxml.jackson.databind.JsonNode;
import com.hwangjr.rxbus.RxBus;
import com.netease.bluebox.api.ApiService;
import com.netease.bluebox.data.Feature;
import com.netease.bluebox.data.FeatureList;

import java.io.IOException;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class FeatureManager {

    private static FeatureManager instance = null;
    private FeatureList features;
    private boolean loaded;

    protected FeatureManager() {
        this.features = new FeatureList();
        this.loaded = false;
    }

    public static FeatureManager getInstance() {
        if (instance == null) {
            instance = new FeatureManager();
        }

        return instance;
    }

    /**
     * 不用等该函数执行完就能调用getFeatureProperty，默认返回null
     */
    public void loadFeatureConfig() {
        Logger.info("FeatureManager:init");

        // The request is subscribed on an io scheduler; a request error is only logged and no
        // event is posted.
        ApiService.getInstance().api.getFeatureConfig("function_switch")
                .subscribeOn(Schedulers.io()).unsubscribeOn(Schedulers.io())
                .subscribe(
                        jsonData -> handleConfig(jsonData),
                        error -> handleConfigError(error));
    }

    private void handleConfig(String jsonData) {
        try {
            JsonNode jsonTree = ApiService.getInstance().mapper.readTree(jsonData);
            this.features = ApiService.getInstance().mapper.treeToValue(jsonTree, FeatureList.class);

            this.loaded = true;
        } catch (IOException e) {
            e.printStackTrace();
        }

        notifyFeaturesChanged();
    }

    private void handleConfigError(Throwable error) {
        Logger.error("getFeatureConfig error:" + error.toString());
    }

    private void notifyFeaturesChanged() {
        // Moves the post to the main thread; the string is the RxBus tag, and an empty Object is
        // the payload.
        Observable.just("scl")
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        action -> post(action),
                        error -> handleSubscribeError(error)
                );
    }

    private void post(String action) {
        RxBus.get().post(action, new Object());
    }

    private void handleSubscribeError(Throwable error) {

    }

    public Object getFeatureProperty(String featureName, String propertyName) {
        Object value = null;
        // Null when the feature is absent or the list has not loaded yet; otherwise the property
        // is looked up in the feature's additional properties.
        Feature feature = this.features.getFeature(featureName);
        if (feature != null) {
            value = feature.getAdditionalProperty(propertyName);
        }

        return value;
    }
}
