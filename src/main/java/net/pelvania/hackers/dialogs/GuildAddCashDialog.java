/*
 * Builds a dialog whose slider picks an amount up to UserController.hotCoins and, after a confirm
 * prompt, sends it to the server as a guild "addhc" request. The constructor inflates the layout,
 * wires the slider label and the button, and stores itself in a static field. getInstance hands
 * back that dialog, or builds a new one when the current activity is not the one that owns it.
 * show() displays it and resets the slider. The slider, button and label are static, so each new
 * instance rewires them for every holder.
 */
package net.pelvania.hackers.dialogs;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import net.pelvania.hackers.App;
import net.pelvania.hackers.Controllers.UserController;
import net.pelvania.hackers.R;
import net.pelvania.hackers.Modules.services.TcpClient;
import net.pelvania.hackers.util.AppUtils;
import net.pelvania.hackers.util.DialogUtils;
import net.pelvania.hackers.util.UpdateManager;

import org.json.JSONException;
import org.json.JSONObject;

public class GuildAddCashDialog {
    private AlertDialog dialog;
    private AlertDialog.Builder dialogBuilder;

    /**
     * Set by the constructor, so building one directly also replaces the dialog that getInstance
     * returns.
     */
    private static GuildAddCashDialog instance;

    public static SeekBar amountSlider;
    private static Button addHcButton;

    private static TextView addHcLabel;

    public GuildAddCashDialog(){
        instance = this;

        dialogBuilder = new AlertDialog.Builder(App.getInstance().getCurrentActivity());
        LayoutInflater inflater = App.getInstance().getCurrentActivity().getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_guild_add_cash, null);
        dialogBuilder.setView(dialogView);
        dialog = dialogBuilder.create();
        // The owner activity is recorded so getInstance can tell that the current activity changed
        // and build a fresh dialog instead of reusing one created for an earlier activity.
        dialog.setOwnerActivity(App.getInstance().getCurrentActivity());

        amountSlider = (SeekBar)dialogView.findViewById(R.id.gac_switch_adder);
        addHcButton = (Button)dialogView.findViewById(R.id.btn_gb_add_hc);

        addHcLabel = (TextView)dialogView.findViewById(R.id.gb_add_hc);

        amountSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The label shows the raw progress, which is the exact amount the button sends;
                // for example, progress 250 reads as 250.
                addHcLabel.setText(AppUtils.getResourceString(R.string.add_hc, progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        addHcButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Captured as final when the button is pressed, so the confirm callback sends the
                // amount named in the prompt even if the slider moves afterwards.
                final int amount = amountSlider.getProgress();
                DialogUtils.showConfirmDialogWithCancel(AppUtils.getResourceString(R.string.header_add_hc_guild), AppUtils.getResourceString(R.string.msg_add_hc_guild, amount), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        JSONObject jsonObject = new JSONObject();
                        try {
                            jsonObject.put("hc", amount);
                        } catch (JSONException e) {
                            // A JSONException is only printed and the request below still goes
                            // out, possibly without "hc".
                            e.printStackTrace();
                        }

                        // No response handler is passed, so nothing here refreshes the balance
                        // after the request.
                        TcpClient.gameClient.sendRequest("guild", "addhc", jsonObject);

                        // The dialog parameter shadows the field, so this dismisses the
                        // DialogInterface given by the confirm prompt, not the add-cash dialog.
                        dialog.dismiss();
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
            }
        });
    }

    public static GuildAddCashDialog getInstance(){
        if (instance == null || instance.dialog.getOwnerActivity() != App.getInstance().getCurrentActivity())
            instance = new GuildAddCashDialog();
        
        return instance;
    }

    public void show() {
        UpdateManager.showDialog(dialog);
        DialogUtils.resizeDialog(dialog, false);

        // Each opening starts from 0. The maximum is taken from the current balance, so a balance
        // of 500 lets progress run from 0 to 500.
        amountSlider.setProgress(0);
        amountSlider.setMax(UserController.hotCoins);
    }
}
