// Stand-in for the Google Play services API client (builder, connection-failed listener, connect
// and disconnect). No Google app is reached: connecting and disconnecting do nothing.
package com.google.android.gms.common.api;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.common.ConnectionResult;

public class c {

    public interface c_2 {
        void a(ConnectionResult connectionResult);
    }

    public static class a {
        public a(Context context) {
        }

        public a a(Activity activity, c_2 listener) {
            return this;
        }

        public a a(Api api) {
            return this;
        }

        public a a(Api api, Object options) {
            return this;
        }

        public c b() {
            return new c();
        }
    }

    public void e() {
    }

    public void g() {
    }
}
