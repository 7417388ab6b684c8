// Stand-in for the NetEase IM SDK (nimlib) friend service: only the blacklist lookup. The IM server
// keeps each account's blacklist, which the app's backend fills as its users block and unblock
// (the backend stand-in tells this stand-in); the lookup reads the signed-in account's list.
package com.netease.nimlib.sdk.friend;

import com.netease.nimlib.sdk.auth.AuthService;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class FriendService {
    private static final Map<String, Set<String>> blackLists = new HashMap<>();

    /** Stand-in internal: the backend stand-in puts an account on (or takes it off) another's blacklist. */
    public static synchronized void setBlackListed(String owner, String account, boolean listed) {
        Set<String> list = blackLists.get(owner);
        if (list == null) {
            list = new HashSet<>();
            blackLists.put(owner, list);
        }
        if (listed) {
            list.add(account);
        } else {
            list.remove(account);
        }
    }

    public boolean isInBlackList(String account) {
        synchronized (FriendService.class) {
            Set<String> list = blackLists.get(AuthService.getCurrentAccount());
            return list != null && list.contains(account);
        }
    }
}
