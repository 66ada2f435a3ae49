// Stand-in for the Google Play services sign-in result: success, the account (whose b() is the id
// token) and the status.
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Status;

public class b {
    private final Status status;
    private final Account account;

    public b(Status status, Account account) {
        this.status = status;
        this.account = account;
    }

    public boolean c() {
        return status.d();
    }

    public Account b() {
        return account;
    }

    public Status a() {
        return status;
    }

    @Override
    public String toString() {
        return "SignInResult{" + status + "}";
    }

    public static class Account {
        private final String idToken;

        public Account(String idToken) {
            this.idToken = idToken;
        }

        public String b() {
            return idToken;
        }
    }
}
