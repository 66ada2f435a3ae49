/*
 * Drives the guild-creation form. It collects a name, prefix and slogan and shows the price taken
 * from GuildPanel.instance.priceLabel, which must be set before the form is built or shown. The
 * create button opens a confirm-or-cancel dialog. Confirming sends a user createGuild request, and
 * the form is closed and the guild panel reloaded only when the reply's action is "ok". A single
 * instance is kept per current activity.
 */
package net.pelvania.hackers.dialogs;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import net.pelvania.hackers.App;
import net.pelvania.hackers.R;
import net.pelvania.hackers.Modules.services.TcpClient;
import net.pelvania.hackers.ui.GuildPanel;
import net.pelvania.hackers.util.AppUtils;
import net.pelvania.hackers.util.DialogUtils;
import net.pelvania.hackers.util.UpdateManager;
import net.pelvania.hackers.util.callbacks.JsonValidator;

import org.json.JSONException;
import org.json.JSONObject;

public class CreateGuildDialog {

    /**
     * Rebuilt by getInstance when the current activity changes, and used from the reply handler to
     * close the form.
     */
    public static CreateGuildDialog instance;
    private AlertDialog.Builder builder;
    private AlertDialog dialog;
    private EditText nameInput, prefixInput, sloganInput;
    private TextView priceView;
    private Button createButton;

    /**
     * Needs a current activity, which becomes the owner that getInstance checks.
     */
    public CreateGuildDialog() {
        builder = new AlertDialog.Builder(App.getInstance().getCurrentActivity());
        View v = App.getInstance().getCurrentActivity().getLayoutInflater().inflate(R.layout.dialog_create_guild, null);
        builder.setView(v);
        dialog = builder.create();
        dialog.setOwnerActivity(App.getInstance().getCurrentActivity());
        createButton = (Button) v.findViewById(R.id.btn_create_guild);
        priceView = (TextView) v.findViewById(R.id.cm_list_price);
        nameInput = (EditText) v.findViewById(R.id.nm_title);
        prefixInput = (EditText) v.findViewById(R.id.nm_prefix);
        sloganInput = (EditText) v.findViewById(R.id.nm_slogan);
        createButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The message is built from two resource strings on separate lines, with the
                // current price label at the end.
                DialogUtils.showConfirmDialogWithCancel(
                        AppUtils.getResourceString(R.string.wtit_create_guild),
                        AppUtils.getResourceString(R.string.txt_sure_create_guild) + "\n" + AppUtils.getResourceString(R.string.txt_cost_you) + " " + GuildPanel.instance.priceLabel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface confirmDialogInterface, int i) {

                                // instance.dismiss() is what closes the guild form.
                                final ProgressDialog progressDialog = new ProgressDialog(App.getInstance().getCurrentActivity());
                                progressDialog.setTitle("Loading...");
                                progressDialog.setMessage("Loading connections log ...");
                                progressDialog.setCancelable(false);
                                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

                                // Sends the three fields as typed, including empty ones, under
                                // guild_name, guild_prefix and guild_slogan.
                                JSONObject packetParams = new JSONObject();
                                try {
                                    packetParams.put("guild_name", nameInput.getText().toString());
                                    packetParams.put("guild_prefix", prefixInput.getText().toString());
                                    packetParams.put("guild_slogan", sloganInput.getText().toString());
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                TcpClient.gameClient.sendRequest("user", "createGuild", packetParams, new JsonValidator() {
                                    @Override
                                    public boolean validate(JSONObject response) {
                                        progressDialog.dismiss();
                                        // The confirm dialog closes on any reply. Only action "ok"
                                        // returns true, closes the form and reloads the guild; any
                                        // other action, including a missing one read as an empty
                                        // string, leaves the form open with its inputs.
                                        boolean consumed = false;
                                        String action = response.optString("action");
                                        confirmDialogInterface.dismiss();
                                        if (action.equals("ok")) {
                                            consumed = true;
                                            // Goes through the static instance, which is this same
                                            // object unless getInstance has since built a new one.
                                            instance.dismiss();
                                            GuildPanel.instance.loadGuild();
                                        }
                                        return consumed;
                                    }
                                });
                            }
                        },
                        new DialogInterface.OnClickListener() {
                            // Cancel closes only the confirmation and leaves the form open.
                            @Override
                            public void onClick(DialogInterface confirmDialogInterface, int i) {
                                confirmDialogInterface.dismiss();
                            }
                        }
                );
            }
        });
    }

    /**
     * Compares owners by reference, so switching activities discards the old form and its typed
     * text.
     */
    public static CreateGuildDialog getInstance() {
        if (instance == null || instance.dialog.getOwnerActivity() != App.getInstance().getCurrentActivity()) {
            instance = new CreateGuildDialog();
        }
        return instance;
    }

    /**
     * Reads the price label again on each show, so the price text and button label follow any
     * change made since the last time.
     */
    public void show() {
        priceView.setText(GuildPanel.instance.priceLabel);
        createButton.setText(AppUtils.getResourceString(R.string.btn_create) + " " + GuildPanel.instance.priceLabel);
        UpdateManager.showDialog(dialog);
        DialogUtils.resizeDialog(dialog, false);
    }

    public void dismiss() {
        dialog.dismiss();
    }

}
