/*
 * Shows a pending guild join request from a JSON object and lets the viewer accept or reject it.
 * Each showRequest() call fills the user, reputation and two timestamp fields, rebinds both
 * buttons to this request's id, and then shows the dialog. Either button sends a guild request
 * ("accept" or "reject") with no response callback and closes the dialog at once. The constructor
 * records itself in the static instance field.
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
import net.pelvania.hackers.util.AppUtils;
import net.pelvania.hackers.util.DialogUtils;
import net.pelvania.hackers.util.UpdateManager;

import org.json.JSONException;
import org.json.JSONObject;

public class GuildRequestInfoDialog {
    private AlertDialog dialog;
    private AlertDialog.Builder dialogBuilder;

    public static GuildRequestInfoDialog instance;

    private Button acceptButton;
    private Button rejectButton;

    private TextView userText;
    private TextView repText;
    private TextView lastLoginText;
    private TextView lastHackText;

    public GuildRequestInfoDialog(){
        instance = this;

        dialogBuilder = new AlertDialog.Builder(App.getInstance().getCurrentActivity());
        LayoutInflater inflater = App.getInstance().getCurrentActivity().getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_guild_request_info, null);
        dialogBuilder.setView(dialogView);
        dialog = dialogBuilder.create();

        userText = (TextView)dialogView.findViewById(R.id.gdm_user);
        repText = (TextView)dialogView.findViewById(R.id.gdm_rep);
        lastLoginText = (TextView)dialogView.findViewById(R.id.gdm_last_login);
        lastHackText = (TextView)dialogView.findViewById(R.id.gdm_last_hack);
        acceptButton = (Button)dialogView.findViewById(R.id.btn_accept);
        rejectButton = (Button)dialogView.findViewById(R.id.btn_reject);
    }

    public void hide() {
        dialog.dismiss();
    }

    public void showRequest(JSONObject jsonObject) {
        // Absent "ll" or "lh" keys read as 0 before formatting with the same day-month-year,
        // 12-hour pattern used for members.
        String lastLoginDate = AppUtils.formatTimestamp(jsonObject.optLong("ll"), "dd-MM-yyyy hh:mma");
        String lastHackDate = AppUtils.formatTimestamp(jsonObject.optLong("lh"), "dd-MM-yyyy hh:mma");

        userText.setText(jsonObject.optString("user"));
        repText.setText(String.valueOf(jsonObject.optInt("rep")));
        lastLoginText.setText(lastLoginDate);
        lastHackText.setText(lastHackDate);

        // Final copy for the two listeners. Both listeners are replaced on each call, so a tap
        // refers to the request currently shown.
        final JSONObject data = jsonObject;
        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                JSONObject jsonObject = new JSONObject();
                try {
                    // An absent "id" is sent as 0, and the same holds for reject below.
                    jsonObject.put("id", data.optInt("id"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // No callback is passed, so the dialog closes right after sending without waiting
                // for the server's answer.
                TcpClient.gameClient.sendRequest("guild", "accept", jsonObject);

                hide();
            }
        });

        rejectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("id", data.optInt("id"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                TcpClient.gameClient.sendRequest("guild", "reject", jsonObject);

                hide();
            }
        });

        UpdateManager.showDialog(dialog);
        DialogUtils.resizeDialog(dialog, false);
    }
}
