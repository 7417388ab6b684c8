// Stand-in for the NetEase IM SDK (nimlib) friend service: only the local blacklist lookup.
// Nothing in the app adds to the IM blacklist (blocking goes through the app's backend), so the
// list is empty.
package com.netease.nimlib.sdk.friend;

import java.util.HashSet;
import java.util.Set;

public class FriendService {
    private final Set<String> blackList = new HashSet<>();

    public boolean isInBlackList(String account) {
        return blackList.contains(account);
    }
}
