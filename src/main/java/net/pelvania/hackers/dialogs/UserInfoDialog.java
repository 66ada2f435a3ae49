/*
 * Shows a popup about another chat user (name, guild, reputation) and lets the current user
 * prefill that chat room's input box with a message prefix, a mention, or a block or warn command.
 * One shared instance holds the dialog and its views. show stores the user and room, resets the
 * fields to placeholders, hides the optional buttons, then sends a "chat"/"info" request whose
 * response fills the fields and reveals buttons by flag. The button listeners read the username
 * and roomId stored by the last show call, so show must run before any tap, and each button action
 * ends by dismissing the dialog.
 */
package net.pelvania.hackers.dialogs;

import android.app.AlertDialog;
import android.graphics.Paint;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import net.pelvania.hackers.App;
import net.pelvania.hackers.R;
import net.pelvania.hackers.chat.ChatRoomManager;
import net.pelvania.hackers.commandCenter;
import net.pelvania.hackers.util.DialogUtils;
import net.pelvania.hackers.util.callbacks.JsonValidator;
import net.pelvania.hackers.util.UpdateManager;
import net.pelvania.hackers.Modules.services.TcpClient;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfoDialog {
    private AlertDialog.Builder dialogBuilder;
    private AlertDialog dialog;
    private TextView nameView;
    private TextView guildView;
    private TextView repView;
    private Button pmButton;
    private Button mentionButton;
    private Button reportButton;
    private Button kickButton;
    private Button warnButton;
    private String username;
    private String roomId;
    /**
     * The constructor also assigns this, so building a dialog directly replaces the one
     * getInstance hands out.
     */
    private static UserInfoDialog instance;

    /**
     * Built lazily on first use, then the same dialog and views are reused for every later show
     * call while the same activity is current.
     */
    public static UserInfoDialog getInstance(){
        // A dialog owned by an earlier activity is discarded and rebuilt against the activity that
        // is current now.
        if(instance == null || instance.dialog.getOwnerActivity() != App.getInstance().getCurrentActivity()){
            instance = new UserInfoDialog();
        }
        return instance;
    }

    public UserInfoDialog(){
        instance = this;
        dialogBuilder = new AlertDialog.Builder(App.getInstance().getCurrentActivity());
        View dialogView = App.getInstance().getCurrentActivity().getLayoutInflater().inflate(R.layout.dialog_user_info, null);
        dialogBuilder.setView(dialogView);
        dialog = dialogBuilder.create();
        // getInstance compares against this owner to decide whether the cached dialog can be
        // reused.
        dialog.setOwnerActivity(App.getInstance().getCurrentActivity());

        nameView = dialogView.findViewById(R.id.txt_name);
        guildView = dialogView.findViewById(R.id.txt_guild);
        repView = dialogView.findViewById(R.id.txt_rep);
        pmButton = dialogView.findViewById(R.id.btn_pm);
        mentionButton = dialogView.findViewById(R.id.btn_mention);
        reportButton = dialogView.findViewById(R.id.btn_report);
        kickButton = dialogView.findViewById(R.id.btn_kick);
        warnButton = dialogView.findViewById(R.id.btn_warn);

        guildView.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                // The tag is the "gp" value from the info response, or the empty string set in
                // show when none arrived.
                GuildSearchDialog.getInstance().search((String)v.getTag());
            }
        });

        pmButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // The room is found by the id stored in the most recent show call.
                ChatRoomManager.ChatRoom room = commandCenter.getInstance().chatPanel.rooms.get(roomId);
                // Empty input becomes "#" plus the name, so "" gives "#bob "; otherwise a
                // separating space is ensured first, so "hi" gives "hi bob " with no "#".
                if(room.views.inputView.getText().toString().equals("")){
                    room.views.inputView.setText("#");
                }else if(!room.views.inputView.getText().toString().endsWith(" ")){
                    room.views.inputView.setText(room.views.inputView.getText().toString() + " ");
                }
                room.views.inputView.setText(room.views.inputView.getText().toString() + username + " ");
                // Moving the cursor to the end lets the user keep typing after the inserted name.
                room.views.inputView.setSelection(room.views.inputView.length());
                room.views.inputView.requestFocus();
                dismiss();
            }
        });

        mentionButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                ChatRoomManager.ChatRoom room = commandCenter.getInstance().chatPanel.rooms.get(roomId);
                // Unlike the message button there is no "#" case, so empty input becomes " " and
                // then " bob ".
                if(!room.views.inputView.getText().toString().endsWith(" ")){
                    room.views.inputView.setText(room.views.inputView.getText().toString() + " ");
                }
                room.views.inputView.setText(room.views.inputView.getText().toString() + username + " ");
                room.views.inputView.setSelection(room.views.inputView.length());
                room.views.inputView.requestFocus();
                dismiss();
            }
        });

        kickButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                ChatRoomManager.ChatRoom room = commandCenter.getInstance().chatPanel.rooms.get(roomId);
                // Overwrites whatever was typed; the command is only placed in the box, and the
                // user still has to send it.
                room.views.inputView.setText("/block " + username);
                room.views.inputView.setSelection(room.views.inputView.length());
                room.views.inputView.requestFocus();
                dismiss();
            }
        });

        warnButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                ChatRoomManager.ChatRoom room = commandCenter.getInstance().chatPanel.rooms.get(roomId);
                room.views.inputView.setText("/warn " + username);
                room.views.inputView.setSelection(room.views.inputView.length());
                room.views.inputView.requestFocus();
                dismiss();
            }
        });
    }

    public void dismiss(){
        dialog.dismiss();
    }

    public void show(String name, String roomId){
        // The dialog is visible while the fields show "..." placeholders until the response
        // arrives.
        UpdateManager.showDialog(dialog);
        DialogUtils.resizeDialog(dialog, false);
        username = name;
        this.roomId = roomId;
        nameView.setText("...");
        guildView.setText("...");
        guildView.setTag("");
        repView.setText("...");
        // Hiding these on every show stops buttons revealed for a previous user from carrying
        // over; only the response flags turn them back on.
        reportButton.setVisibility(View.GONE);
        kickButton.setVisibility(View.GONE);
        warnButton.setVisibility(View.GONE);

        // The underline is cleared here and re-added only when the response carries a non-empty
        // "gp" value.
        guildView.setPaintFlags(guildView.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG);

        JSONObject request = new JSONObject();
        try{
            request.put("un", name);
            request.put("room", roomId);

            TcpClient.ApiClient.request("chat", "info", request, new JsonValidator() {
                @Override
                public boolean validate(JSONObject response){
                    try{
                        // "data" holds JSON text that is parsed a second time; if it is absent,
                        // optString gives "" and parsing throws, which is caught below and leaves
                        // the placeholders.
                        JSONObject info = new JSONObject(response.optString("data"));
                        if(info.optBoolean("cr")){
                            reportButton.setVisibility(View.VISIBLE);
                        }
                        // The "cc" flag sets the shared testerOrModerator flag and shows the kick
                        // button, and the next check shows warn for the same flag; nothing here
                        // ever sets testerOrModerator back to false.
                        if(info.optBoolean("cc")){
                            UpdateManager.testerOrModerator = true;
                            kickButton.setVisibility(View.VISIBLE);
                        }
                        if(info.optBoolean("cc")){
                            warnButton.setVisibility(View.VISIBLE);
                        }
                        nameView.setText(info.optString("hacker"));
                        guildView.setText(info.optString("guild"));
                        if(!info.optString("gp").equals("")){
                            guildView.setTag(info.optString("gp"));
                            guildView.setPaintFlags(guildView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                        }
                        // A missing "rep" reads as 0 through optInt.
                        repView.setText(String.valueOf(info.optInt("rep")));
                    }catch (JSONException e){
                        e.printStackTrace();
                    }
                    return false;
                }
            });

        }catch(JSONException e){ e.printStackTrace(); }
    }
}
