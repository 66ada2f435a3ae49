// Stand-in for the Firebase instance-id service: a plain Service whose onTokenRefresh a subclass
// overrides. No push server is rebuilt, so nothing refreshes the token.
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onTokenRefresh() {
    }
}
