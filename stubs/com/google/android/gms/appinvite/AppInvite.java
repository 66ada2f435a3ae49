// Stand-in for Google Play services app invites: the API handle and the invitation lookup. No
// invitation is ever found: the lookup answers at once with a failed status.
package com.google.android.gms.appinvite;

import android.app.Activity;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public class AppInvite {
    public static final Api API = new Api("appinvite");

    public static final class AppInviteApi {
        public static PendingResult<AppInviteInvitationResult> getInvitation(GoogleApiClient client, Activity activity, boolean launchDeepLink) {
            return new PendingResult<AppInviteInvitationResult>(new AppInviteInvitationResult(new Status(Status.NO_SERVICE, "no invitation"), null));
        }
    }
}
