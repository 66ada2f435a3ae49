/*
 * A dialog button callback that receives a Context along with the dialog and the button pressed.
 */
package net.pelvania.hackers.util.callbacks;

import android.content.Context;
import android.content.DialogInterface;

public interface OnDialogClickListener {
    void onDialogClick(DialogInterface dialog, int which, Context ctx);
}
