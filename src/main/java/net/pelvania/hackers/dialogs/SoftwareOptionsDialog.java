/*
 * Shows upgrade choices for one installed software entry and sends them to the game server as
 * upgrade, cancelupgrade or instaupgrade. show picks the visible zones from upleft, rebinds all
 * three buttons to the given software object, and then shows the dialog. A plain upgrade is sent
 * at once, while cancelling and speeding up each ask for confirmation first. Every reply is handed
 * to commandCenter.softwareModule.onInstalledLoaded.
 */
package net.pelvania.hackers.dialogs;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import net.pelvania.hackers.App;
import net.pelvania.hackers.R;
import net.pelvania.hackers.commandCenter;
import net.pelvania.hackers.Modules.services.TcpClient;
import net.pelvania.hackers.util.DialogUtils;
import net.pelvania.hackers.util.SoundPlayer;
import net.pelvania.hackers.util.UpdateManager;
import net.pelvania.hackers.util.callbacks.JsonValidator;

import org.json.JSONException;
import org.json.JSONObject;

public class SoftwareOptionsDialog {

    private AlertDialog.Builder dialogBuilder;
    private AlertDialog dialog;


    private Button upgradeButton;
    private Button speedUpButton;
    private Button cancelUpgradeButton;
    private LinearLayout upgradeZone;
    private LinearLayout speedUpZone;
    private LinearLayout cancelZone;

    /**
     * Only inflates and binds views; the button actions depend on the software entry and are set
     * in show.
     */
    public SoftwareOptionsDialog()
    {
        this.dialogBuilder = new AlertDialog.Builder(App.getInstance().getCurrentActivity());
        View dialogView = App.getInstance().getCurrentActivity().getLayoutInflater().inflate(R.layout.dialog_software_options, null);
        dialogBuilder.setView(dialogView);
        this.dialog = dialogBuilder.create();

        this.upgradeButton = (Button) dialogView.findViewById(R.id.btn_upgrade);
        this.speedUpButton = (Button) dialogView.findViewById(R.id.btn_bb_upgrade);
        this.cancelUpgradeButton = (Button) dialogView.findViewById(R.id.btn_cancel_upgrade);

        this.upgradeZone = (LinearLayout) dialogView.findViewById(R.id.zone_upgrade);
        this.speedUpZone = (LinearLayout) dialogView.findViewById(R.id.zone_upgrade_bb);
        this.cancelZone = (LinearLayout) dialogView.findViewById(R.id.zone_cancel);

    }

    public void dismiss()
    {
        this.dialog.dismiss();
    }

    /**
     * Fields missing from software are sent as empty strings, since optString returns one for an
     * absent key.
     */
    public void show(final JSONObject software)
    {
        // A positive upleft shows cancel and speed-up, the latter priced with iupprice and
        // UpdateManager.letterDLabel, and hides the plain upgrade. Otherwise only the upgrade
        // button, priced with upprice, is shown.
        if(software.optInt("upleft", 0) > 0) {
            this.cancelZone.setVisibility(View.VISIBLE);
            this.speedUpZone.setVisibility(View.VISIBLE);
            this.speedUpButton.setText("Upgrade " + software.optString("iupprice") + UpdateManager.letterDLabel);
            this.upgradeZone.setVisibility(View.GONE);
        }
        else
        {
            this.upgradeZone.setVisibility(View.VISIBLE);
            this.upgradeButton.setText("Upgrade HC " + software.optString("upprice"));
            this.speedUpZone.setVisibility(View.GONE);
            this.cancelZone.setVisibility(View.GONE);
        }

        // Listeners are rebound on each show so they act on this software object; the upgrade
        // button is bound even when its zone is hidden.
        this.upgradeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Closes the options and plays the notification at 0.2 volume before sending; a
                // plain upgrade has no confirmation step.
                dismiss();
                SoundPlayer.playAtVolume(R.raw.notification, 0.2f);
                JSONObject data = new JSONObject();
                try {
                    // All three actions send the same type, id, aid and category fields; only the
                    // action name differs (upgrade, cancelupgrade, instaupgrade). Each reply goes
                    // to softwareModule.onInstalledLoaded, whose result the validator returns.
                    data.put("type", "software");
                    data.put("id", software.optString("id"));
                    data.put("aid", software.optString("aid"));
                    data.put("category", software.optString("category"));
                    TcpClient.gameClient.sendForResult("user", "upgrade", data, new JsonValidator() {
                        @Override
                        public boolean validate(JSONObject data) {

                            return commandCenter.softwareModule.onInstalledLoaded(data);
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        this.cancelUpgradeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The options dialog closes before the confirmation opens, so declining leaves no
                // dialog open.
                dismiss();
                DialogUtils.showConfirmDialogWithCancel("Cancel Upgrade?", "Are you sure you want to cancel the upgrade?",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                SoundPlayer.playAtVolume(R.raw.notification, 0.2f);
                                JSONObject data = new JSONObject();
                                try {
                                    data.put("type", "software");
                                    data.put("id", software.optString("id"));
                                    data.put("aid", software.optString("aid"));
                                    data.put("category", software.optString("category"));
                                    TcpClient.gameClient.sendForResult("user", "cancelupgrade", data, new JsonValidator() {
                                        @Override
                                        public boolean validate(JSONObject data) {

                                            return commandCenter.softwareModule.onInstalledLoaded(data);
                                        }
                                    });
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });
            }
        });

        this.speedUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                // Speed-up is confirmed first because its message warns that the rental is not
                // refundable; the request is sent only on confirm.
                DialogUtils.showConfirmDialogWithCancel("Speed up Upgrade?", "Renting a super computer to upgrade your software is not refundable!\nProceed ?",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface di, int id) {
                                SoundPlayer.playAtVolume(R.raw.notification, 0.2f);
                                JSONObject data = new JSONObject();
                                try {
                                    data.put("type", "software");
                                    data.put("id", software.optString("id"));
                                    data.put("aid", software.optString("aid"));
                                    data.put("category", software.optString("category"));
                                    TcpClient.gameClient.sendForResult("user", "instaupgrade", data, new JsonValidator() {
                                        @Override
                                        public boolean validate(JSONObject data) {

                                            return commandCenter.softwareModule.onInstalledLoaded(data);
                                        }
                                    });
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });
            }
        });

        // Shown last, after the zones, texts and listeners are all set.
        UpdateManager.showDialog(this.dialog);
        DialogUtils.resizeDialog(this.dialog, false);
    }
}
