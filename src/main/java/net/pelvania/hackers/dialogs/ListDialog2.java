/*
 * Wraps a dialog holding a single ListView, built for the current activity and exposed through
 * static fields. No adapter is set here, so whatever the list shows comes from outside this class.
 * getInstance reuses the cached dialog unless the current activity differs from its owner, in
 * which case it builds a new one.
 */
package net.pelvania.hackers.dialogs;

import android.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;

import net.pelvania.hackers.App;
import net.pelvania.hackers.R;
import net.pelvania.hackers.util.DialogUtils;
import net.pelvania.hackers.util.UpdateManager;

public class ListDialog2 {
    private AlertDialog dialog;
    private AlertDialog.Builder dialogBuilder;

    public static ListDialog2 instance;

    /**
     * Replaced on each construction, so a reference taken earlier may belong to a dialog built for
     * a different activity.
     */
    public static ListView listView;

    public ListDialog2(){
        instance = this;

        dialogBuilder = new AlertDialog.Builder(App.getInstance().getCurrentActivity());
        LayoutInflater inflater = App.getInstance().getCurrentActivity().getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_listview, null);
        dialogBuilder.setView(dialogView);
        dialog = dialogBuilder.create();
        dialog.setOwnerActivity(App.getInstance().getCurrentActivity());

        listView = (ListView)dialogView.findViewById(R.id.listView);
    }

    public static ListDialog2 getInstance(){
        if (instance == null || instance.dialog.getOwnerActivity() != App.getInstance().getCurrentActivity())
            instance = new ListDialog2();
        
        return instance;
    }

    public void show() {
        UpdateManager.showDialog(dialog);
        DialogUtils.resizeDialog(dialog, false);
    }
}
