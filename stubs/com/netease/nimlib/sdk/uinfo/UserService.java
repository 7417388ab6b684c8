// Stand-in for the NetEase IM SDK (nimlib) profile service. The IM server that keeps profiles
// can't be had: the stand-in knows the accounts that signed in or took part in a message on this
// client, each with a bare profile (no name, avatar or extension fields).
package com.netease.nimlib.sdk.uinfo;

import com.netease.nimlib.sdk.uinfo.model.NimUserInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class UserService {
    private static final Map<String, NimUserInfo> profiles = new LinkedHashMap<>();

    /** Stand-in internal: called by the auth and message stand-ins for each account they see. */
    public static synchronized void addKnownAccount(String account) {
        if (account != null && !profiles.containsKey(account)) {
            profiles.put(account, new Profile(account));
        }
    }

    public NimUserInfo getUserInfo(String account) {
        synchronized (UserService.class) {
            return account == null ? null : profiles.get(account);
        }
    }

    public List<NimUserInfo> getAllUserInfo() {
        synchronized (UserService.class) {
            return new ArrayList<>(profiles.values());
        }
    }

    private static class Profile implements NimUserInfo {
        private final String account;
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
            return null;
        }

        @Override
        public String getAvatar() {
            return null;
        }

        @Override
        public Map<String, Object> getExtensionMap() {
            return extension;
        }
    }
}
