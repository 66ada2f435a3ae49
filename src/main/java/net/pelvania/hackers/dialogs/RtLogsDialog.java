/*
 * Shows a dialog for one remote log entry with two actions. One opens the whois view for the
 * entry's IP. The other asks the server to delete the log and reloads the remote log list from its
 * reply. showEntry binds both buttons to the given entry before displaying the dialog, so each
 * entry needs its own call.
 */
package net.pelvania.hackers.dialogs;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.view.View;
import android.widget.Button;

import net.pelvania.hackers.App;
import net.pelvania.hackers.R;
import net.pelvania.hackers.Modules.services.TcpClient;
import net.pelvania.hackers.ui.ConnectionPanel;
import net.pelvania.hackers.util.DialogUtils;
import net.pelvania.hackers.util.UpdateManager;
import net.pelvania.hackers.util.callbacks.JsonValidator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RtLogsDialog {

    private AlertDialog.Builder dialogBuilder;
    private AlertDialog dialog;
    private Button addToIpButton;
    private Button deleteButton;

    public RtLogsDialog()
    {
        this.dialogBuilder = new AlertDialog.Builder(App.getInstance().getCurrentActivity());
        View view = App.getInstance().getCurrentActivity().getLayoutInflater().inflate(R.layout.dialog_rtlogs, null);
        dialogBuilder.setView(view);
        this.dialog = dialogBuilder.create();
        this.addToIpButton = (Button) view.findViewById(R.id.btn_add_to_ip);
        this.deleteButton = (Button) view.findViewById(R.id.btn_delete);
    }

    public void dismiss()
    {
        this.dialog.dismiss();
    }

    public void showEntry(final String ip, final int logId)
    {
        // Listeners are replaced on every call, so the buttons act on the entry passed most
        // recently.
        this.addToIpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ConnectionPanel.instance.showWhois(ip);
                dismiss();
            }
        });
        this.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // This local spinner shadows the dialog field. Inside the validator,
                // dialog.dismiss() closes the spinner, while the plain dismiss() below closes the
                // entry dialog.
                final ProgressDialog dialog = new ProgressDialog(App.getInstance().getCurrentActivity());
                dialog.setTitle("Deleting...");
                dialog.setMessage("Deleting log ...");
                dialog.setCancelable(false);
                dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                JSONObject data = new JSONObject();
                // The server takes an array of ids even for one log, so the payload is
                // {"ids":[logId]}.
                JSONArray ids = new JSONArray();
                try {
                    ids.put(logId);
                    data.put("ids", ids);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                TcpClient.gameClient.sendForResult("connection", "deleteRemoteLog", data, new JsonValidator() {
                    @Override
                    public boolean validate(JSONObject data) {

                        // Dismissed before parsing, so a bad reply still clears the spinner. The
                        // reply's "data" is a JSON array string that is passed on to the remote log list.
                        dialog.dismiss();
                        try {
                            JSONArray entries = new JSONArray(data.optString("data"));
                            // This is the ConnectionPanel in the connection package, not the
                            // imported ui one. Its log adapter gets the server's updated entry
                            // list.
                            net.pelvania.hackers.connection.ConnectionPanel.instance.logAdapter.setEntries(entries);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        return true;
                    }
                });
                // The entry dialog closes right away, and the spinner stays up until the reply
                // handler dismisses it.
                dialog.show();

                dismiss();
            }
        });
        // Displayed only after both buttons are bound to this entry.
        UpdateManager.showDialog(this.dialog);
        DialogUtils.resizeDialog(this.dialog, false);
    }
}
