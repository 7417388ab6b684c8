/*
 * Single entry point for account state and login. init sets up URSdk and fetches the account
 * feature config in the background, retrying once on failure. The manager keeps the current role
 * and the server infos fetched so far. Listeners get login results, logout and account change
 * events, and registerDevice sends device details and keeps the returned token. The listener map
 * and the server map are each guarded by their own lock, and notifications copy the listeners
 * before calling them, so callbacks run with no lock held.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.fasterxml.jackson.databind.JsonNode;
import com.netease.bluebox.AppContext;
import com.netease.bluebox.account.LoginActivity;
import com.netease.bluebox.api.ApiService;
import com.netease.bluebox.api.Request;
import com.netease.bluebox.api.RequestHeaderToken;
import com.netease.bluebox.boxaccount.BindRoleInfo;
import com.netease.bluebox.data.Feature;
import com.netease.gamecenter.util.JniUtils;
import com.netease.loginapi.URSdk;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rx.Observable;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

/**
 * 账号管理器, 登陆相关方法的入口
 */
public class AccountLoginManager {
    private static AccountLoginManager instance;
    /**
     * Used as a set: each listener maps to itself, and the map's keys are the listeners.
     */
    private final Map<AccountListener, Object> listeners = new HashMap<AccountListener, Object>();
    /**
     * Null until the feature config request succeeds, and left as it was if parsing fails.
     */
    private Feature feature;
    private final RoleManager roleManager = new RoleManager();
    /**
     * Keyed by the server id as a string, in the form putServerInfo stores it.
     */
    private final Map<String, ServerInfo> serverInfos = new HashMap<String, ServerInfo>();

    /**
     * Implements every callback as a no-op, so callers override only the events they need.
     */
    public static class AccountListenerAdapter implements AccountListener {

        @Override
        public void onSuccess() {

        }

        @Override
        public void onError(int errorCode) {

        }

        @Override
        public void onLogout() {

        }

        @Override
        public void onAccountChanged() {

        }
    }

    public interface AccountListener {

        void onSuccess();

        void onError(int errorCode);

        void onLogout();

        void onAccountChanged();
    }

    /**
     * Only incremented and never reset, so across the manager's life a failed feature fetch is
     * retried once.
     */
    private int retryCount = 0;

    private AccountLoginManager() {
    }

    /**
     * Created on the first call; later calls return the same object.
     */
    public static AccountLoginManager getInstance() {
        if (instance == null) {
            instance = new AccountLoginManager();
        }
        return instance;
    }

    public void init() {
        Logger.debug("AccountManager:init");
        Context context = AppContext.getInstance();
        // The two keys read through JniUtils are passed with the application context to
        // URSdk.createAPI.
        String serverKey = JniUtils.getURSServerPubKey(context);
        String clientKey = JniUtils.getURSClientPriKey(context);
        URSdk.createAPI(context, "YOUR_URS_PRODUCT_ID", serverKey, clientKey);

        // The request is subscribed on the io scheduler right here, and its result is never
        // returned to the caller.
        ApiService.getInstance().api
                .getFeatureConfig("account")
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .subscribe(new Action1<String>() {
                    @Override
                    public void call(String s) {
                        parseFeature(s);
                    }
                    public void parseFeature(String response) {
                        try {
                            JsonNode node = ApiService.getInstance().mapper.readTree(response);
                            // Parses the response to a tree first and then binds the tree to
                            // Feature; an IOException is only printed, leaving feature unchanged.
                            AccountLoginManager.this.feature = ApiService.getInstance().mapper.treeToValue(node, Feature.class);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        onFeatureError(throwable);
                    }
                    public void onFeatureError(Throwable e) {
                        Logger.error("getFeatureConfig error:" + e.toString());
                        // A failure calls init again, which also repeats the URSdk setup, but only
                        // while retryCount is still 0.
                        if (retryCount < 1) {
                            retryCount++;
                            init();
                        }
                    }
                });
    }

    public Feature getFeature() {
        return feature;
    }

    /**
     * The game roles this account has bound, and its current role.
     */
    public RoleManager getRoleManager() {
        return roleManager;
    }

    /**
     * The current role and its scores; kept by the same RoleManager.
     */
    public RoleManager getRoleData() {
        // Returns the very same object as getRoleManager.
        return roleManager;
    }

    /**
     * The current role's id, or null when no role is bound.
     */
    public String getRoleId() {
        // Reads the bound role from RoleManager on each call, so the result follows role changes.
        BindRoleInfo role = roleManager.getBindRoleInfo();
        return role == null ? null : role.roleId;
    }

    /**
     * The current role's server id, or null when no role is bound.
     */
    public String getSid() {
        BindRoleInfo role = roleManager.getBindRoleInfo();
        return role == null ? null : role.sid;
    }

    /**
     * Game servers already fetched, by server id.
     */
    public ServerInfo getServerInfo(String serverId) {
        synchronized (serverInfos) {
            return serverInfos.get(serverId);
        }
    }

    public void putServerInfo(ServerInfo serverInfo) {
        synchronized (serverInfos) {
            // String.valueOf turns the server id into the map key, so getServerInfo must be given
            // that same string. An existing entry for the id is replaced.
            serverInfos.put(String.valueOf(serverInfo.serverId), serverInfo);
        }
    }

    public String getFindPasswordUrl() {
        // Uses the urs_find_pswd value from the feature config when it is set and not empty;
        // otherwise it returns a fixed URL.
        if (feature != null) {
            String url = (String) feature.getAdditionalProperty("urs_find_pswd");
            if (!CommonUtils.isEmpty(url)) {
                return url;
            }
        }
        return "http://accounts.example/resetpwd/index.do";
    }

    public void addListener(AccountListener listener) {
        synchronized (listeners) {
            // A listener already present is not added a second time, so it gets each event only
            // once.
            if (!listeners.containsKey(listener)) {
                listeners.put(listener, listener);
            }
        }
    }

    public void removeListener(AccountListener listener) {
        synchronized (listeners) {
            if (listeners.containsKey(listener)) {
                listeners.remove(listener);
            }
        }
    }

    public void notifyLoginStatus(boolean success, int errorType) {
        // Copies the listeners under the lock and calls them outside it, so a callback may add or
        // remove listeners without a ConcurrentModificationException.
        List<AccountListener> listenersToNotify = new ArrayList<AccountListener>();
        synchronized (listeners) {
            for (Map.Entry<AccountListener, Object> entry : listeners.entrySet()) {
                // HashMap accepts a null key; a null listener added that way is skipped here.
                if (entry.getKey() != null) {
                    listenersToNotify.add(entry.getKey());
                }
            }
        }

        for (AccountListener listener : listenersToNotify) {
            // When success is true every listener gets onSuccess; otherwise each gets onError with
            // errorType.
            if (success) {
                listener.onSuccess();
            } else {
                listener.onError(errorType);
            }
        }
    }

    public void notifyLogout() {
        // Follows the same copy-then-call pattern as notifyLoginStatus.
        List<AccountListener> listenersToNotify = new ArrayList<AccountListener>();
        synchronized (listeners) {
            for (Map.Entry<AccountListener, Object> entry : listeners.entrySet()) {
                if (entry.getKey() != null) {
                    listenersToNotify.add(entry.getKey());
                }
            }
        }

        for (AccountListener listener : listenersToNotify) {
            listener.onLogout();
        }
    }

    public void notifyAccountChanged() {
        List<AccountListener> listenersToNotify = new ArrayList<AccountListener>();
        synchronized (listeners) {
            for (Map.Entry<AccountListener, Object> entry : listeners.entrySet()) {
                if (entry.getKey() != null) {
                    listenersToNotify.add(entry.getKey());
                }
            }
        }

        for (AccountListener listener : listenersToNotify) {
            listener.onAccountChanged();
        }
    }

    /**
     * 从指定的Activity启动登陆界面
     *
     * @param activity 用来启动登陆界面的Activity
     */
    public void launchLogin(Activity activity) {
        if (AccountManager.isLoggedIn()) {
            //未登陆状态启动登陆界面时不上报账号绑定消息
            EventTracker.getInstance().setBoundAccount(AccountManager.getCurrentUserId(),true);
        }
        // The login screen is started in every case; only the binding report depends on being
        // logged in.
        activity.startActivity(new Intent(activity, LoginActivity.class));
    }

    public Observable<RequestHeaderToken> registerDevice() {
        // Collects the device's hardware and identity fields and the app's channel name into one
        // register request.
        Request request = new Request();
        request.addProperties("Model", DeviceInfo.getModel());
        request.addProperties("Device", DeviceInfo.getDevice());
        request.addProperties("Fingerprint", DeviceInfo.getFingerprint());
        request.addProperties("Android_id", DeviceInfo.getAndroidId());
        request.addProperties("ID", DeviceInfo.getBuildId());
        request.addProperties("Manufacturer", DeviceInfo.getManufacturer());
        request.addProperties("Hardware", DeviceInfo.getHardware());
        request.addProperties("Board", DeviceInfo.getBoard());
        request.addProperties("Product", DeviceInfo.getProduct());
        request.addProperties("Serial", DeviceInfo.getSerial());
        request.addProperties("IMEI", DeviceInfo.getDeviceId());
        request.addProperties("IMSI", DeviceInfo.getSubscriberId());
        request.addProperties("flavor", AppContext.getInstance().getChannelName());
        // Subscription happens on io. Because doOnNext runs first, the token is copied into
        // AccountManager before subscribers see it.
        return ApiService.getInstance().api
                .register(request)
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .doOnNext(new Action1<RequestHeaderToken>() {
                    @Override
                    public void call(RequestHeaderToken requestHeaderToken) {
                        onRegistered(requestHeaderToken);
                    }
                    public void onRegistered(RequestHeaderToken response) {
                        AccountManager.copyToken(response);
                    }
                })
                .doOnError(new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        onRegisterError(throwable);
                    }
                    public void onRegisterError(Throwable throwable) {
                        // An error emits the current time on triggerSubject; doOnError does not
                        // consume the error, so subscribers still receive it.
                        ApiService.getInstance().triggerSubject.onNext(System.currentTimeMillis());
                    }
                });
    }
}
