/*
 * Helpers for Yes/No confirm dialogs and for sizing a dialog window relative to the screen.
 * Confirm dialogs are built on commandCenter's instance and shown at once, with a default No that
 * just dismisses; resizeDialog reads screen metrics from the app's current activity.
 */
package net.pelvania.hackers.util;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.DisplayMetrics;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import net.pelvania.hackers.App;
import net.pelvania.hackers.commandCenter;

public class DialogUtils {

    /**
     * Same as the cancel variant with no No handler, so No only dismisses.
     */
    public static AlertDialog.Builder showConfirmDialog(String title, String message, DialogInterface.OnClickListener handler) {
        return showConfirmDialogWithCancel(title, message, handler, null);
    }

    public static AlertDialog.Builder showConfirmDialogWithCancel(String title, String message, DialogInterface.OnClickListener handler, DialogInterface.OnClickListener handlerCancel) {
        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(commandCenter.getInstance());
        builder.setTitle(title);
        builder.setMessage(message).setPositiveButton("Yes", handler);
        if( handlerCancel != null ){
            builder.setNegativeButton("No", handlerCancel);
        } else {
            builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });
        }
        // Shown before returning, so callers get a builder whose dialog is already on screen.
        builder.show();
        return builder;
    }

    /**
     * Sets the width to 90% of the screen and, if resizeHeight, the height to 85%, e.g. 1080 px
     * wide gives 972. Other window attributes are copied first so only the size changes; any
     * failure shows a toast instead.
     */
    public static void resizeDialog(AlertDialog dialog, boolean resizeHeight) {
        try {
            WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
            DisplayMetrics metrics = new DisplayMetrics();
            App.getInstance().getCurrentActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

            Window window = dialog.getWindow();
            layoutParams.copyFrom(window.getAttributes());

            layoutParams.width = (int) (metrics.widthPixels * 0.9f);
            if( resizeHeight ){
                layoutParams.height = (int) (metrics.heightPixels * 0.85f);
            }

            window.setAttributes(layoutParams);
        } catch (Exception e) {
            Toast.makeText(App.getInstance().getCurrentActivity(), "Window parameters failed!", Toast.LENGTH_SHORT).show();
        }
    }
}
