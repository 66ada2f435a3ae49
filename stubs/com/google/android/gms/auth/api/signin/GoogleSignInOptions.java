// Stand-in for the Google Play services sign-in options and their builder. The options carry
// nothing: no sign-in service reads them.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInOptions {
    public static final GoogleSignInOptions d = new GoogleSignInOptions();

    public static class a {
        public a(GoogleSignInOptions options) {
        }

        public a a(String serverClientId) {
            return this;
        }

        public a b() {
            return this;
        }

        public GoogleSignInOptions d() {
            return new GoogleSignInOptions();
        }
    }
}
