/*
 * Wraps a small progress dialog whose bar mirrors the progress bar on ConnectionPanel.instance.
 * setMax and setProgress write to both bars, show reveals the panel bar, and dismiss hides it.
 * ConnectionPanel.instance must already exist, because show, dismiss, setMax and setProgress all
 * read it.
 */
package net.pelvania.hackers.dialogs;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import net.pelvania.hackers.App;
import net.pelvania.hackers.R;
import net.pelvania.hackers.ui.ConnectionPanel;
import net.pelvania.hackers.util.DialogUtils;
import net.pelvania.hackers.util.UpdateManager;

public class ProgressWindow {

    private AlertDialog.Builder dialogBuilder;
    private AlertDialog dialog;

    private ProgressBar progressBar;
    private TextView messageView;

    public ProgressWindow()
    {
        this.dialogBuilder = new AlertDialog.Builder(App.getInstance().getCurrentActivity());
        View view = App.getInstance().getCurrentActivity().getLayoutInflater().inflate(R.layout.simple_progress, null);
        dialogBuilder.setView(view);
        this.dialog = dialogBuilder.create();
        this.progressBar = (ProgressBar) view.findViewById(R.id.progress);
        this.messageView = (TextView) view.findViewById(R.id.txt_progress);

    }

    public void dismiss()
    {
        ConnectionPanel.instance.progressBar.setVisibility(View.GONE);
        this.dialog.dismiss();
    }

    public void setMax(int max)
    {
        this.progressBar.setMax(max);
        ConnectionPanel.instance.progressBar.setMax(max);
    }

    public void setOnCancelListener(DialogInterface.OnCancelListener listener)
    {
        this.dialog.setOnCancelListener(listener);
    }

    public void show(String message)
    {
        this.messageView.setText(message);
        ConnectionPanel.instance.progressBar.setVisibility(View.VISIBLE);
        UpdateManager.showDialog(this.dialog);

        // Resized only after showing.
        DialogUtils.resizeDialog(this.dialog, false);
    }

    public int getProgress()
    {
        // Reads only the dialog's own bar. The two bars match only when they were updated through
        // setMax and setProgress here.
        return this.progressBar.getProgress();
    }

    public void setProgress(int value)
    {
        this.progressBar.setProgress(value);
        ConnectionPanel.instance.progressBar.setProgress(value);
    }
}
