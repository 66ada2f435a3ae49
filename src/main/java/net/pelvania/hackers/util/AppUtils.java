package net.pelvania.hackers.util;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import net.pelvania.hackers.App;
import net.pelvania.hackers.Modules.services.GameClient;
import net.pelvania.hackers.Modules.services.SessionService;
import net.pelvania.hackers.Modules.services.TcpClient;

public class AppUtils {

    public static String appName = "Hackers";
    public static String logTag = "Hackers";
    public static String CHAT_RECEIVED_ACTION = "net.pelvania.hackers.CHAT.RECEIVED";

    public static String getResourceString(int id, Object... args) {
        return App.getInstance().getAppContext().getResources().getString(id, args);
    }

    public static String getStringPref(String key, Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(key, "");
    }

    public static void setStringPref(String key, String value, Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, value).apply();
    }

    public static int getIntPrefOrZero(String key, Context context) {
        try {
            return Integer.parseInt(getStringPref(key, context));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * "0" turns the sounds off; the settings screen writes it.
     */
    public static String getAudioSetting() {
        return getStringPref("sound", App.getInstance().getAppContext());
    }

    public static String getServer() {
        String server = getStringPref("server", App.getInstance().getAppContext());
        return server.equals("") ? "live" : server;
    }

    public static int getVersionCode() {
        Context context = App.getInstance().getAppContext();
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    public static int getColor(int id) {
        return App.getInstance().getAppContext().getResources().getColor(id);
    }

    public static void openUrl(String url, Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static String formatDuration(long seconds) {
        String sign = seconds < 0 ? "-" : "";
        seconds = Math.abs(seconds);
        return sign + String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }

    public static String formatTimestamp(long seconds, String pattern) {
        return new SimpleDateFormat(pattern, Locale.US).format(new Date(seconds * 1000));
    }

    public static long nowSeconds() {
        return System.currentTimeMillis() / 1000;
    }

    public static void copyToClipboard(String text, String label) {
        ClipboardManager clipboard = (ClipboardManager) App.getInstance().getAppContext().getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText(label, text));
    }

    public static void copyGeneral(String text) {
        copyToClipboard(text, appName);
    }

    public static String getClipboardText() {
        ClipboardManager clipboard = (ClipboardManager) App.getInstance().getAppContext().getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = clipboard.getPrimaryClip();
        if (clip == null || clip.getItemCount() == 0 || clip.getItemAt(0).getText() == null) {
            return "";
        }
        return clip.getItemAt(0).getText().toString();
    }

    public static void broadcastAction(Context context, String action) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(action));
    }

    /**
     * The text is shown as given, unless it names a string resource (e.g. "mission_details").
     */
    public static void showHelp(String text) {
        Context context = App.getInstance().getAppContext();
        int id = context.getResources().getIdentifier(text, "string", context.getPackageName());
        UpdateManager.showDialog(new AlertDialog.Builder(App.getInstance().getCurrentActivity())
                .setTitle("Help")
                .setMessage(id != 0 ? context.getString(id) : text)
                .setPositiveButton(android.R.string.ok, null)
                .create());
    }

    public static String randomString(int length) {
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        SecureRandom random = new SecureRandom();
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < length; i++) {
            builder.append(chars.charAt(random.nextInt(chars.length())));
        }
        return builder.toString();
    }

    /**
     * A plain share of the invitation text; the invitation service is not used.
     */
    public static void sendInvite() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, "Join me in " + appName + "!");
        Intent chooser = Intent.createChooser(intent, "Invite");
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        App.getInstance().getAppContext().startActivity(chooser);
    }

    /**
     * Starts the connection service, which creates the game client and connects it.
     */
    public static void startSession(Context context) {
        TcpClient.lastIntent = new Intent(context, SessionService.class);
        context.startService(TcpClient.lastIntent);
    }

    /**
     * Installs the answer to the server's challenge as the session key; the server is then ready
     * for the login.
     */
    public static void installSessionKey(GameClient client, String key) {
        client.aesCipher.initCipher(key, "AES/CBC/PKCS7Padding");
        broadcastAction(App.getInstance().getAppContext(), TcpClient.readyAction);
    }
}
