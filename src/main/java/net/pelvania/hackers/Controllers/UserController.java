package net.pelvania.hackers.Controllers;

import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import net.pelvania.hackers.commandCenter;

import org.json.JSONObject;

/**
 * Handles the "user" pushes and replies, keeps the player's guild numbers and owns the small
 * on-screen terminal that lies over the bottom of the activity.
 */
public class UserController {

    private static UserController instance;
    private static TextView terminalView;

    public static int cash = 0;
    public static int hotCoins = 0;
    public static int guildId = 0;
    public static int leaderId = 0;
    public static int guildStatusNone = 0;
    public static int guildStatus = 0;

    public static UserController getInstance() {
        if (instance == null) {
            instance = new UserController();
        }
        return instance;
    }

    /**
     * Called before setContentView, which would drop a view added now, so the terminal is
     * attached once onCreate has finished. It is hidden while empty and does not take touches.
     */
    public static void createTerminal() {
        final commandCenter activity = commandCenter.getInstance();
        terminalView = new TextView(activity);
        terminalView.setTypeface(Typeface.MONOSPACE);
        terminalView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        terminalView.setTextColor(0xFFE0E0E0);
        terminalView.setBackgroundColor(0xCC000000);
        terminalView.setPadding(12, 6, 12, 6);
        terminalView.setMaxLines(6);
        // With bottom gravity the newest lines stay in view when there are more than six.
        terminalView.setGravity(Gravity.BOTTOM);
        terminalView.setVisibility(View.GONE);
        activity.handler.post(new Runnable() {
            @Override
            public void run() {
                activity.addContentView(terminalView, new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
            }
        });
    }

    public static void ClearTerminal() {
        terminalView.setText("");
        terminalView.setVisibility(View.GONE);
    }

    public void terminalclearAction(JSONObject data) {
        terminalView.setText(data.optString("txt"));
        terminalView.setVisibility(View.VISIBLE);
    }

    public void terminalAction(JSONObject data) {
        if (!terminalView.getText().toString().equals("")) {
            terminalView.append("\n");
        }
        terminalView.append(data.optString("txt"));
        terminalView.setVisibility(View.VISIBLE);
    }

    /**
     * The login reply is handled by commandCenter's validator; this lets the dispatch find it.
     */
    public void loginAction(JSONObject data) {
    }

    public void toastAction(JSONObject data) {
        MessageController.getInstance().toastAction(data);
    }
}
