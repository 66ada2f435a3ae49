// Stand-in for Google Play services sign-in: the sign-in API handle and the sign-in intent and
// result. No sign-in service is rebuilt: the intent goes to no Google app, and a returned data
// intent is a success only when it carries an id token under ID_TOKEN.
package com.google.android.gms.auth.api;

import android.content.Intent;

import com.google.android.gms.auth.api.signin.b;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.c;

public class a {
    public static final Api f = new Api("auth.signin");

    public static final class k {
        public static final String ACTION = "com.google.android.gms.standin.SIGN_IN";
        public static final String ID_TOKEN = "id_token";

        public static Intent a(c client) {
            return new Intent(ACTION);
        }

        public static b a(Intent data) {
            String token = data == null ? null : data.getStringExtra(ID_TOKEN);
            if (token == null) {
                return new b(new Status(Status.NO_SERVICE, "no id token returned"), null);
            }
            return new b(new Status(Status.SUCCESS, "signed in"), new b.Account(token));
        }
    }
}
