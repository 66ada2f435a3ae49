// Stand-in for a Google Play services pending result: the answer is known at once, so setting the
// callback calls it back straight away.
package com.google.android.gms.common.api;

public class PendingResult<T> {
    private final T result;

    public PendingResult(T result) {
        this.result = result;
    }

    public void setResultCallback(ResultCallback<? super T> callback) {
        callback.onResult(result);
    }
}
