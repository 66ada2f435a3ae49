// Stand-in for the Google Play services result callback.
package com.google.android.gms.common.api;

public interface g<T> {
    void a(T result);
}
