// Stand-in for Google Play services sign-in: the sign-in API handle and the sign-in intent and
// result. No sign-in service is rebuilt: the intent goes to no Google app, and a returned data
// intent is a success only when it carries an id token under ID_TOKEN.
package com.google.android.gms.auth.api;

import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;

public class Auth {
    public static final Api GOOGLE_SIGN_IN_API = new Api("auth.signin");

    public static final class GoogleSignInApi {
        public static final String ACTION = "com.google.android.gms.standin.SIGN_IN";
        public static final String ID_TOKEN = "id_token";

        public static Intent getSignInIntent(GoogleApiClient client) {
            return new Intent(ACTION);
        }

        public static GoogleSignInResult getSignInResultFromIntent(Intent data) {
            String token = data == null ? null : data.getStringExtra(ID_TOKEN);
            if (token == null) {
                return new GoogleSignInResult(new Status(Status.NO_SERVICE, "no id token returned"), null);
            }
            return new GoogleSignInResult(new Status(Status.SUCCESS, "signed in"), new GoogleSignInAccount(token));
        }
    }
}
