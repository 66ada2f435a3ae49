// Stand-in for the Google Play services app-invite result: its status and the invitation intent.
package com.google.android.gms.appinvite;

import android.content.Intent;

import com.google.android.gms.common.api.Status;

public class AppInviteInvitationResult {
    private final Status status;
    private final Intent intent;

    public AppInviteInvitationResult(Status status, Intent intent) {
        this.status = status;
        this.intent = intent;
    }

    public Status getStatus() {
        return status;
    }

    public Intent getInvitationIntent() {
        return intent;
    }
}
