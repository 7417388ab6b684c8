// Stand-in for the NetEase IM SDK (nimlib) profile service. The IM server that keeps profiles
// can't be had: the stand-in keeps the profiles the app's backend (its stand-in) registers for its
// users (name, avatar and extension fields, as the backend gives them), and a bare profile for any
// other account that signed in or took part in a message on this client.
package com.netease.nimlib.sdk.uinfo;

import com.netease.nimlib.sdk.uinfo.model.NimUserInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class UserService {
    private static final Map<String, Profile> profiles = new LinkedHashMap<>();

    /** Stand-in internal: called by the auth and message stand-ins for each account they see. */
    public static synchronized void addKnownAccount(String account) {
        if (account != null && !profiles.containsKey(account)) {
            profiles.put(account, new Profile(account));
        }
    }

    /** Stand-in internal: the backend stand-in registers (or updates) a user's IM profile. */
    public static synchronized void putProfile(String account, String name, String avatar, Map<String, Object> extension) {
        addKnownAccount(account);
        Profile profile = profiles.get(account);
        profile.name = name;
        profile.avatar = avatar;
        profile.extension.putAll(extension);
    }

    public NimUserInfo getUserInfo(String account) {
        synchronized (UserService.class) {
            return account == null ? null : profiles.get(account);
        }
    }

    public List<NimUserInfo> getAllUserInfo() {
        synchronized (UserService.class) {
            return new ArrayList<NimUserInfo>(profiles.values());
        }
    }

    private static class Profile implements NimUserInfo {
        private final String account;
        private String name;
        private String avatar;
        private final Map<String, Object> extension = new HashMap<>();

        Profile(String account) {
            this.account = account;
        }

        @Override
        public String getAccount() {
            return account;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String getAvatar() {
            return avatar;
        }

        @Override
        public Map<String, Object> getExtensionMap() {
            return extension;
        }
    }
}
