package net.pelvania.hackers.util;

import android.util.Log;

public class LogHelper {

    /**
     * Info level, tagged with AppUtils.logTag.
     */
    public static void info(String message) {
        Log.i(AppUtils.logTag, message);
    }

}
