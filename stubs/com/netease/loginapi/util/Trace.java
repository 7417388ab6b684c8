// Stand-in for the maker's sign-in SDK (com.netease.loginapi, not served): its trace log.
package com.netease.loginapi.util;

import android.util.Log;

public class Trace {

    public static void p(Class<?> from, String format, Object... args) {
        Log.d(from.getSimpleName(), String.format(format, args));
    }
}
