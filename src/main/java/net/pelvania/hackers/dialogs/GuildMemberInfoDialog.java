/*
 * Shows one guild member's details from a JSON object and offers a button that removes that member
 * with a "deletemember" request. Unlike the singleton dialogs beside it, it has no getInstance();
 * the constructor records itself in the static instance field. Each showMember() call rewrites the
 * texts, rebinds the remove button to the member being shown, and then displays the dialog.
 */
package net.pelvania.hackers.dialogs;

import android.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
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

public class GuildMemberInfoDialog {
    private AlertDialog dialog;
    private AlertDialog.Builder dialogBuilder;

    /**
     * Set by the constructor and overwritten by any later construction.
     */
    public static GuildMemberInfoDialog instance;

    private Button removeButton;

    private TextView userText;
    private TextView repText;
    private TextView lastLoginText;
    private TextView lastHackText;
    private TextView hackCoinsText;
    private TextView blackBitsText;

    public GuildMemberInfoDialog(){
        instance = this;

        dialogBuilder = new AlertDialog.Builder(App.getInstance().getCurrentActivity());
        LayoutInflater inflater = App.getInstance().getCurrentActivity().getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_guild_member_info, null);
        dialogBuilder.setView(dialogView);
        dialog = dialogBuilder.create();

        userText = (TextView)dialogView.findViewById(R.id.gdm_user);
        repText = (TextView)dialogView.findViewById(R.id.gdm_rep);
        lastLoginText = (TextView)dialogView.findViewById(R.id.gdm_last_login);
        lastHackText = (TextView)dialogView.findViewById(R.id.gdm_last_hack);
        hackCoinsText = (TextView)dialogView.findViewById(R.id.gdm_hackcoins);
        blackBitsText = (TextView)dialogView.findViewById(R.id.gdm_blackbits);
        removeButton = (Button)dialogView.findViewById(R.id.btn_remove);

    }

    public void hide() {
        dialog.dismiss();
    }

    public void showMember(JSONObject jsonObject) {
        // Missing "ll" or "lh" keys read as 0 before formatting. The pattern asks for
        // day-month-year with a 12-hour clock and an am/pm marker.
        String lastLoginDate = AppUtils.formatTimestamp(jsonObject.optLong("ll"), "dd-MM-yyyy hh:mma");
        String lastHackDate = AppUtils.formatTimestamp(jsonObject.optLong("lh"), "dd-MM-yyyy hh:mma");

        userText.setText(jsonObject.optString("user"));
        // Numeric fields are shown as plain decimal strings, with 0 when a key is absent.
        repText.setText(String.valueOf(jsonObject.optInt("rep")));
        lastLoginText.setText(lastLoginDate);
        lastHackText.setText(lastHackDate);
        hackCoinsText.setText(String.valueOf(jsonObject.optInt("hc")));
        blackBitsText.setText(String.valueOf(jsonObject.optInt("dash")));

        // Copied to a final local so the click listener captures this member. Setting the listener
        // replaces the one from the previous call, so the button acts on the member last shown.
        final JSONObject data = jsonObject;
        removeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                JSONObject jsonObject = new JSONObject();
                try {
                    // A missing "id" is sent as 0.
                    jsonObject.put("id", data.optInt("id"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Closing the dialog and reloading the guild panel happen in the callback handed
                // to sendRequest, not right after the call returns.
                TcpClient.gameClient.sendRequest("guild", "deletemember", jsonObject, new JsonValidator() {
                    @Override
                    public boolean validate(JSONObject jsonObject) {
                        hide();
                        GuildPanel.instance.loadGuild();

                        return false;
                    }
                });
            }
        });

        UpdateManager.showDialog(dialog);
        DialogUtils.resizeDialog(dialog, false);
    }
}
