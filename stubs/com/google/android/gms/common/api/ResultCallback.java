// Stand-in for the Google Play services result callback.
package com.google.android.gms.common.api;

public interface ResultCallback<T> {
    void onResult(T result);
}
