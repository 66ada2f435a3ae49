/*
 * Keeps one list dialog tied to the commandCenter activity. Callers get its ListView through the
 * static field and set an adapter before calling show. The builder, dialog and list view are
 * static, so constructing a new instance overwrites them for every holder of an older one.
 */
package net.pelvania.hackers.dialogs;

import android.app.AlertDialog;
import android.view.View;
import android.widget.ListView;

import net.pelvania.hackers.R;
import net.pelvania.hackers.commandCenter;
import net.pelvania.hackers.util.DialogUtils;
import net.pelvania.hackers.util.UpdateManager;

public class ListDialog {
    public static ListDialog instance;
    private static AlertDialog.Builder builder;
    public static ListView listView;
    private static AlertDialog dialog;
    public ListDialog() {
        builder = new AlertDialog.Builder(commandCenter.getInstance());
        View v = commandCenter.getInstance().getLayoutInflater().inflate(R.layout.dialog_listview, null);
        builder.setView(v);
        dialog = builder.create();
        dialog.setOwnerActivity(commandCenter.getInstance());
        listView = (ListView) v.findViewById(R.id.listView);
    }

	public static ListDialog getInstance() {
		// Tests the static dialog's owner against the current commandCenter instance and rebuilds
		// the dialog when they differ.
		if (instance == null || dialog.getOwnerActivity() != commandCenter.getInstance()) {
			instance = new ListDialog();
		}
		return instance;
	}
	
	public void show() {
		if (!UpdateManager.showDialog(dialog)) {
			
		}
        // The dialog is resized whatever UpdateManager.showDialog returned.
        DialogUtils.resizeDialog(dialog, false);
	}
	
	public void dismiss() {
        dialog.dismiss();
	}

}
