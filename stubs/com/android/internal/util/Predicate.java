// Stand-in for the Android framework interface com.android.internal.util.Predicate, which SDK 35 no
// longer has; Fresco 0.9.0 uses it at Fresco.initialize.
package com.android.internal.util;

public interface Predicate<T> {

    boolean apply(T t);
}
