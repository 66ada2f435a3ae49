// Stand-in for Google Play services app invites: the API handle and the invitation lookup. No
// invitation is ever found: the lookup answers at once with a failed status.
package com.google.android.gms.appinvite;

import android.app.Activity;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.Pending;
import com.google.android.gms.common.api.Status;

public class a {
    public static final Api b = new Api("appinvite");

    public static final class c {
        public static Pending<d> a(com.google.android.gms.common.api.c client, Activity activity, boolean launchDeepLink) {
            return new Pending<d>(new d(new Status(Status.NO_SERVICE, "no invitation"), null));
        }
    }
}
