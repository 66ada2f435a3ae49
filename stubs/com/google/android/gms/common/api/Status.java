// Stand-in for the Google Play services status of a result: a code, whether it succeeded, and a
// message.
package com.google.android.gms.common.api;

public class Status {
    public static final int SUCCESS = 0;
    public static final int NO_SERVICE = 1;
    private final int code;
    private final String message;

    public Status(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getStatusCode() {
        return code;
    }

    public boolean isSuccess() {
        return code == SUCCESS;
    }

    public String getStatusMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "Status{code=" + code + ", message=" + message + "}";
    }
}
