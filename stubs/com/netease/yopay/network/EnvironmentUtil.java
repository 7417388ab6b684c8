// Stand-in for the pay SDK's environment switch (com.netease.yopay.network.EnvironmentUtil; the maker's
// pay SDK, not served): which pay server paths are used. Here there is no production pay server.
package com.netease.yopay.network;

public class EnvironmentUtil {

    public static boolean isProduction() {
        return false;
    }
}
