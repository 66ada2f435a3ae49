// Stand-in for the Google Play services app-invite helper that reads the invitation id from an
// invitation intent.
package com.google.android.gms.appinvite;

import android.content.Intent;

public class AppInviteReferral {
    public static final String INVITATION_ID = "invitation_id";

    public static String getInvitationId(Intent intent) {
        return intent.getStringExtra(INVITATION_ID);
    }
}
