/*
 * Shows a single reusable text-prompt dialog in two modes. With show, the typed text goes back to
 * the caller's validator as {"value": text}. With showWithParams, the text is sent to the server
 * as a fileman returnInput request that names an app path and a parameter. Because the same
 * AlertDialog is reused, both modes rebind the Cancel and Send buttons on every call.
 */
package net.pelvania.hackers.dialogs;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import net.pelvania.hackers.App;
import net.pelvania.hackers.R;
import net.pelvania.hackers.Modules.services.TcpClient;
import net.pelvania.hackers.util.AppUtils;
import net.pelvania.hackers.util.DialogUtils;
import net.pelvania.hackers.util.UpdateManager;
import net.pelvania.hackers.util.callbacks.JsonValidator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One shared text-input dialog, built against whichever activity is current on first use and
 * reused until another activity is current.
 */
public class AppInputDialog {

    /**
     * Replaced by getInstance whenever the current activity changes.
     */
    public static AppInputDialog instance;
    private AlertDialog.Builder builder;
    private AlertDialog dialog;

    private EditText inputView;
    private TextView promptView;
    private ImageView pasteButton;

    /**
     * Requires a current activity. It becomes the dialog's owner, which getInstance later compares
     * against.
     */
    public AppInputDialog() {
        builder = new AlertDialog.Builder(App.getInstance().getCurrentActivity());
        View v = App.getInstance().getCurrentActivity().getLayoutInflater().inflate(R.layout.dialog_app_input, null);
        builder.setView(v);
        dialog = builder.create();
        dialog.setOwnerActivity(App.getInstance().getCurrentActivity());
        promptView = (TextView) v.findViewById(R.id.app_input_prompt);
        inputView = (EditText) v.findViewById(R.id.app_input_data);
        pasteButton = (ImageView) v.findViewById(R.id.img_paste);

        pasteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                inputView.setText(AppUtils.getClipboardText());
            }
        });
    }

    public static AppInputDialog getInstance() {
        // The owner is compared by reference, so any other activity object, even of the same
        // class, triggers a rebuild.
        if (instance == null || instance.dialog.getOwnerActivity() != App.getInstance().getCurrentActivity()) {
            instance = new AppInputDialog();
        }
        return instance;
    }


    public void dismiss() {
        dialog.dismiss();
    }
    public void show(String prompt, final JsonValidator listener) {
        promptView.setText(prompt);
        // Clears text left over from the previous prompt.
        inputView.setText("");
        // setButton replaces the listener from any earlier show, so only the latest callback runs
        // on Send.
        dialog.setButton(dialog.BUTTON_NEGATIVE, AppUtils.getResourceString(android.R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialog.dismiss();
            }
        });
        dialog.setButton(dialog.BUTTON_POSITIVE, AppUtils.getResourceString(R.string.btn_send), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                JSONObject params = new JSONObject();
                try {
                    params.put("value", inputView.getText().toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The validator's boolean result is ignored, and the dialog closes whatever it
                // returns.
                listener.validate(params);
                dialog.dismiss();
            }
        });
        // Sizing is applied after the show call.
        UpdateManager.showDialog(dialog);
        DialogUtils.resizeDialog(dialog, false);
    }

    /**
     * Reads the keys prompt, app and param; any missing key becomes an empty string. The prompt is
     * also set as the hint.
     */
    public void showWithParams(final JSONObject ans_params) {
        promptView.setText(ans_params.optString("prompt"));
        promptView.setHint(ans_params.optString("prompt"));
        inputView.setText("");
        dialog.setButton(dialog.BUTTON_NEGATIVE, AppUtils.getResourceString(android.R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialog.dismiss();
            }
        });
        dialog.setButton(dialog.BUTTON_POSITIVE, AppUtils.getResourceString(R.string.btn_send), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                JSONObject params = new JSONObject();
                try {
                    params.put("app_path", ans_params.optString("app"));
                    params.put("param_name", ans_params.optString("param"));
                    params.put("param_value", inputView.getText().toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The reply handler only dismisses again and returns false. The dialog is already
                // closed right after sending, without waiting for the reply.
                TcpClient.gameClient.sendRequest("fileman", "returnInput", params, new JsonValidator() {
                    @Override
                    public boolean validate(JSONObject response) {
                        dismiss();
                        return false;
                    }
                });
                dialog.dismiss();
            }
        });
        UpdateManager.showDialog(dialog);
        DialogUtils.resizeDialog(dialog, false);
    }
}
