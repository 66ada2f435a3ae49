/*
 * Shows single-button alert dialogs whose OK forwards to an OnDialogClickListener. One pair of
 * methods takes a caller Context and uses the hashtag icon; the other builds on commandCenter's
 * instance with the system alert icon. Each path ends by handing the created dialog to
 * UpdateManager.showDialog rather than showing it directly, and the showAlert forms pass a
 * callback that does nothing.
 */
package net.pelvania.hackers.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import net.pelvania.hackers.R;
import net.pelvania.hackers.commandCenter;
import net.pelvania.hackers.util.callbacks.OnDialogClickListener;

public class Dialogs {

    public static String bMarker = "B";
    public static String percentMark = "%";
    public static String opaqueToken = "ugybUyed65e4F&RG^bt%^35$#dnasdhgbyutvud y*";
    public static String caretMark = "^";

    /**
     * No-op callback, so OK simply closes the dialog.
     */
    public static void showAlert(final Context ctx, String title, String message) {
        showAlertWithCallback(ctx, title, message, new OnDialogClickListener() {
            @Override
            public void onDialogClick(DialogInterface dialog, int which, Context ctx) {
            }
        });
    }

    public static void showAlertWithCallback(final Context ctx, String title, String message, final OnDialogClickListener callback) {

        AlertDialog dialog = new AlertDialog.Builder(ctx)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The context given at creation is handed back to the callback.
                        callback.onDialogClick(dialog, which, ctx);
                    }
                })
                .setIcon(R.mipmap.hashtag)
                .create();
        UpdateManager.showDialog(dialog);
    }

    public static void showAlert(String title, String message){
        showAlertWithCallback(title, message, new OnDialogClickListener() {
            @Override
            public void onDialogClick(DialogInterface dialog, int which, Context ctx) {

            }
        });
    }

    public static void showAlertWithCallback(String title, String message, final OnDialogClickListener callback){
        AlertDialog dialog = new AlertDialog.Builder(commandCenter.getInstance())
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Fetches commandCenter's instance again at click time rather than reusing
                        // the one the dialog was built on.
                        callback.onDialogClick(dialog, which, commandCenter.getInstance());
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .create();
        UpdateManager.showDialog(dialog);
    }
}
