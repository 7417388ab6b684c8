// Stand-in for the NetEase IM SDK (nimlib): the observer type its observe* calls take.
package com.netease.nimlib.sdk;

import java.io.Serializable;

public interface Observer<T> extends Serializable {
    void onEvent(T t);
}
