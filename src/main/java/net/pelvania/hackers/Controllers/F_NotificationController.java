/*
 * Hands the text of a "notification" push to commandCenter, running the work on the UI thread;
 * getInstance creates the one shared instance on first call.
 */
package net.pelvania.hackers.Controllers;

import java.util.Map;

import net.pelvania.hackers.commandCenter;

/**
 * Handles the Firebase "notification" messages, which may arrive on another thread.
 */
public class F_NotificationController {

    private static F_NotificationController instance;

    public static F_NotificationController getInstance() {
        if (instance == null) {
            instance = new F_NotificationController();
        }
        return instance;
    }

    /**
     * The map is read only when the posted Runnable runs, not when this method is called; a
     * missing "text" key passes null, and a non-String value fails with a ClassCastException at
     * that point.
     */
    public void notifyAction(final Map data) {
        commandCenter.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                commandCenter.getInstance().appendNotification((String) data.get("text"));
            }
        });
    }
}
