/*
 * Provides a compose-mail dialog with recipient, subject, message and attachment fields, cached as
 * one static instance that is rebuilt when the owner activity changes. Send packs the four fields
 * into JSON under the keys to, sub, msg and file and sends a mail request; the response callback
 * re-enables sending and, on success, reloads the inbox and closes. Cancel clears the fields and
 * closes, while showPrefilled sets recipient and subject before showing.
 */
package net.pelvania.hackers.dialogs;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import net.pelvania.hackers.App;
import net.pelvania.hackers.R;
import net.pelvania.hackers.commandCenter;
import net.pelvania.hackers.Modules.services.TcpClient;
import net.pelvania.hackers.util.AppUtils;
import net.pelvania.hackers.util.DialogUtils;
import net.pelvania.hackers.util.UpdateManager;
import net.pelvania.hackers.util.callbacks.JsonValidator;

import org.json.JSONException;
import org.json.JSONObject;

public class EmailDialog {
    private static EmailDialog instance;

    private AlertDialog.Builder builder;
    private AlertDialog dialog;
    /**
     * These four views are static, so each new EmailDialog overwrites them; any code reading them
     * sees the fields of the most recently built dialog.
     */
    public static TextView recipientText;
    public static TextView subjectText;
    public static TextView messageText;
    public static TextView attachmentText;

    private Button sendButton;
    private Button cancelButton;

    private ImageView pasteAttachmentButton;

    public EmailDialog() {
        instance = this;

        builder = new AlertDialog.Builder(App.getInstance().getCurrentActivity());
        // Back presses cannot dismiss the dialog, so closing goes through Cancel, which also
        // clears the fields, or through a successful send.
        builder.setCancelable(false);
        LayoutInflater inflater = App.getInstance().getCurrentActivity().getLayoutInflater();
        View dialogLayout = inflater.inflate(R.layout.dialog_email_compose, null);
        builder.setView(dialogLayout);

        dialog = builder.create();
        dialog.setOwnerActivity(App.getInstance().getCurrentActivity());


        recipientText = (TextView) dialogLayout.findViewById(R.id.mail_to);
        subjectText = (TextView)dialogLayout.findViewById(R.id.mail_subject);
        messageText= (TextView)dialogLayout.findViewById(R.id.mail_message);
        attachmentText= (TextView)dialogLayout.findViewById(R.id.mail_attachment);

        sendButton = (Button)dialogLayout.findViewById(R.id.mail_btn_send);
        cancelButton = (Button)dialogLayout.findViewById(R.id.mail_btn_cancel);

        pasteAttachmentButton = (ImageView)dialogLayout.findViewById(R.id.paste_attachment);

        sendButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                sendEmail();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Clearing comes first so the next show starts empty; a successful send does not
                // clear, so its text remains for the next show.
                clearFields();
                close();
            }
        });

        pasteAttachmentButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Replaces any existing attachment text with the clipboard contents.
                attachmentText.setText(AppUtils.getClipboardText());
            }
        });
    }

    public static EmailDialog getInstance() {
        // Same rebuild rule as the other dialogs: a new dialog when none exists or when the
        // current activity differs from the owner.
        if (instance == null || instance.dialog.getOwnerActivity() != App.getInstance().getCurrentActivity()) {
            instance = new EmailDialog();
        }
        return instance;
    }

    private void sendEmail() {

        // Disabled until a response arrives, so repeated taps cannot send duplicate requests.
        sendButton.setEnabled(false);
        // Dismissed in the callback only when the response action is "toast".
        final ProgressDialog ringProgressDialog = new ProgressDialog(App.getInstance().getCurrentActivity());
        ringProgressDialog.setTitle(AppUtils.getResourceString(R.string.txt_sending_email));
        ringProgressDialog.setMessage(AppUtils.getResourceString(R.string.txt_sending_email));
        ringProgressDialog.setCancelable(false);
        ringProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

        JSONObject data = new JSONObject();

        try {
            data.put("to", recipientText.getText().toString());
            data.put("sub", subjectText.getText().toString());
            data.put("msg", messageText.getText().toString());
            data.put("file", attachmentText.getText().toString());
        } catch (JSONException e) {
            // A failed put is only logged; the request still goes out with whichever keys were
            // added.
            e.printStackTrace();
        }

        TcpClient.ApiClient.sendRequest("mail", "send", data, new JsonValidator() {
            @Override
            public boolean validate(JSONObject response) {
                // Re-enabled on any response, so the user can retry after a failure.
                sendButton.setEnabled(true);
                // Only a "toast" action counts as success; any other response leaves the dialog
                // open with the fields intact.
                if (response.optString("action").equals("toast")) {
                    commandCenter.emailModule.loadInbox();
                    ringProgressDialog.dismiss();
                    close();
                }
                // The callback returns false for every response, success included.
                return false;
            }
        });

    }

    private void clearFields() {
        recipientText.setText("");
        subjectText.setText("");
        messageText.setText("");
        attachmentText.setText("");
    }

    public void show() {
        UpdateManager.showDialog(dialog);
        DialogUtils.resizeDialog(dialog, true);
        // Enabled on every show in case an earlier send left it disabled.
        sendButton.setEnabled(true);
    }

    public void showPrefilled(String to, String subject) {

        // Only recipient and subject are set; message and attachment keep whatever the shared
        // fields held before.
        recipientText.setText(to);
        subjectText.setText(subject);

        show();
    }

    public void close() {
        dialog.dismiss();
    }
}
