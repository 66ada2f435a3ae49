// Stand-in for the Firebase messaging service: a plain Service whose onMessageReceived a subclass
// overrides. No push server is rebuilt, so only a host (a test) hands it messages.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }
}
