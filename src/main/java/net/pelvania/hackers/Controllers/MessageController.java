package net.pelvania.hackers.Controllers;

import android.widget.Toast;

import net.pelvania.hackers.App;
import net.pelvania.hackers.chat.ChatMessage;
import net.pelvania.hackers.commandCenter;
import net.pelvania.hackers.util.AppUtils;
import net.pelvania.hackers.util.UpdateManager;

import org.json.JSONObject;

/**
 * Handles the "message" pushes: toasts, chat messages and the chat announcement.
 */
public class MessageController {

    private static MessageController instance;

    public static MessageController getInstance() {
        if (instance == null) {
            instance = new MessageController();
        }
        return instance;
    }

    public void toastAction(JSONObject data) {
        Toast.makeText(App.getInstance().getCurrentActivity(), data.optString("text"), Toast.LENGTH_LONG).show();
    }

    public void chatAction(JSONObject data) {
        commandCenter.getInstance().chatPanel.handleMessage(new ChatMessage(data));
        AppUtils.broadcastAction(App.getInstance().getAppContext(), AppUtils.CHAT_RECEIVED_ACTION);
    }

    public void announcementAction(JSONObject data) {
        UpdateManager.announcement = data.optString("text");
    }
}
