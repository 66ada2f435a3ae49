package net.pelvania.hackers.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.TextView;

import net.pelvania.hackers.App;
import net.pelvania.hackers.Modules.services.GameClient;

import org.json.JSONArray;

/**
 * Shared state of the session.
 */
public class UpdateManager {

    // Line prefixes of the server's first answer (placeholders of this client and its stand-in server).
    public static String upLabel = "Qv";
    public static String daLabel = "7k";
    public static String teLabel = "Zj";
    public static String suLabel = "Xq";
    public static String reLabel = "9w";
    public static String bLabel = "Jz";
    public static String roLabel = "K4";

    // Premium-currency suffix of the status bar.
    public static String letterDLabel = " D";
    // 0 Play, 1 Amazon.
    public static int storeType = 0;

    // Status bar: cash, dash, reputation, mail.
    public static TextView cashView;
    public static TextView dashView;
    public static TextView reputationView;
    public static TextView mailView;

    // Login name and password in flight.
    public static String loginUser = "";
    public static String loginPassword = "";
    // Test server, or a moderator in chat.
    public static boolean testerOrModerator = false;
    // The player's reputation.
    public static int reputation = 0;
    // The player's guild id.
    public static int guildId = 0;
    // Guild member IPs.
    public static JSONArray guildMemberIps = new JSONArray();
    // Server time of the last software list.
    public static long serverTime = 0;
    // The player's own IP.
    public static String ownIp = "";
    // Chat announcement.
    public static String announcement = "";

    public static boolean isGuildMemberIp(String ip) {
        for (int i = 0; i < guildMemberIps.length(); i++) {
            if (guildMemberIps.optString(i).equals(ip)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Shows the dialog now if the current activity is alive.
     */
    public static boolean showDialog(AlertDialog dialog) {
        Activity activity = App.getInstance().getCurrentActivity();
        if (activity == null || activity.isFinishing()) {
            return false;
        }
        dialog.show();
        return true;
    }

    /**
     * Tells the player that this version must be updated; the client connects no more.
     */
    public static void showUpdateDialog(GameClient client, final String line) {
        final Activity activity = App.getInstance().getCurrentActivity();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showDialog(new AlertDialog.Builder(activity)
                        .setTitle("Update required")
                        .setMessage("This version is too old to play. Please update the game.")
                        .setCancelable(false)
                        .create());
            }
        });
    }

    /**
     * Called at logout; nothing periodic of its own runs.
     */
    public static void stopUpdates() {
    }
}
