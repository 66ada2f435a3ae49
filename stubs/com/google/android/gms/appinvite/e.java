// Stand-in for the Google Play services app-invite helper that reads the invitation id from an
// invitation intent.
package com.google.android.gms.appinvite;

import android.content.Intent;

public class e {
    public static final String INVITATION_ID = "invitation_id";

    public static String b(Intent intent) {
        return intent.getStringExtra(INVITATION_ID);
    }
}
