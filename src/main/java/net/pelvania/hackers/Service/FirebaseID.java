package net.pelvania.hackers.Service;

import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import net.pelvania.hackers.App;
import net.pelvania.hackers.util.AppUtils;

public class FirebaseID extends FirebaseInstanceIdService {

    /**
     * Called when the InstanceID token is refreshed.
     */
    @Override
    public void onTokenRefresh() {
        // Get updated InstanceID token.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        Log.d("MyFirebaseIIDService", "Refreshed token: " + refreshedToken);

        // Stored as returned, so whatever getToken gives, null included, overwrites the earlier
        // value.
        AppUtils.setStringPref("gcm_token", refreshedToken, App.getInstance().getAppContext());
        sendRegistrationToServer(refreshedToken);
    }

    private void sendRegistrationToServer(String token) {
    }
}
