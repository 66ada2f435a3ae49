// Stand-in for a Google Play services pending result: the answer is known at once, so setting the
// callback calls it back straight away.
package com.google.android.gms.common.api;

public class Pending<T> {
    private final T result;

    public Pending(T result) {
        this.result = result;
    }

    public void a(g<? super T> callback) {
        callback.a(result);
    }
}
