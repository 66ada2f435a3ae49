package net.pelvania.hackers;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.InAppBillingService;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.concurrent.Callable;

import net.pelvania.hackers.Controllers.UserController;
import net.pelvania.hackers.Modules.services.GameClient;
import net.pelvania.hackers.Modules.services.SessionService;
import net.pelvania.hackers.Modules.services.TcpClient;
import net.pelvania.hackers.util.UpdateManager;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.GameServer;

/**
 * Runs commandCenter in Robolectric against the stand-in game server, as a user starts it: the
 * pref "server" is "local", the session service starts 2 s after onCreate, and the Play store
 * stand-in is bound as Android would resolve commandCenter's billing intent.
 */
public class Harness {
    public final GameServer server;
    public final InAppBillingService store = new InAppBillingService(RuntimeEnvironment.getApplication());
    public ActivityController<commandCenter> controller;
    public commandCenter activity;
    private ServiceController<SessionService> service;

    public Harness(JSONObject script) throws Exception {
        resetStatics();
        server = script == null ? null : new GameServer(script);
        if (server != null) {
            server.start();
        }
    }

    public Harness() throws Exception {
        this(new JSONObject());
    }

    /** Opens commandCenter with the given prefs (pairs of key and value) and starts its session. */
    public commandCenter open(String... prefs) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(app).edit();
        editor.putString("server", "local");
        for (int i = 0; i < prefs.length; i += 2) {
            editor.putString(prefs[i], prefs[i + 1]);
        }
        editor.commit();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", InAppBillingService.class.getName()), store);
        controller = Robolectric.buildActivity(commandCenter.class).setup();
        activity = controller.get();
        advance(2000);
        Intent started = shadowOf(app).getNextStartedService();
        service = Robolectric.buildService(SessionService.class, started).create();
        return activity;
    }

    /** Opens commandCenter and waits for the server's handshake to end in the ready state. */
    public commandCenter ready(String... prefs) throws Exception {
        open(prefs);
        until("the ready state", new Callable<Boolean>() {
            public Boolean call() {
                return shown(R.id.login_g) || shown(R.id.loginLayout) || shown(R.id.main_loggedin);
            }
        });
        return activity;
    }

    /** Opens commandCenter logged in with a saved user, the server answering user/join. */
    public commandCenter loggedIn(JSONObject hardware, String... prefs) throws Exception {
        server.on("user/join", packet("user", "login", new JSONObject().put("user", "neo"))
                .put("playerData", new JSONObject().put("rep", 500).put("cash", 1000).put("dash", 2).put("mail", 0)));
        server.on("user/showHardware", packet("user", "showHardware", hardware));
        String[] all = new String[prefs.length + 6];
        System.arraycopy(new String[]{"user", "neo", "pass", "secret", "tutorials_finished", "1"}, 0, all, 0, 6);
        System.arraycopy(prefs, 0, all, 6, prefs.length);
        open(all);
        until("the logged-in layout", new Callable<Boolean>() {
            public Boolean call() {
                // the gateway reply (packet 2, after the join) resets the screen: it must be handled first
                return shown(R.id.main_loggedin) && server.count("user/showHardware") == 1 && !GameClient.pendingResponses.containsKey("2");
            }
        });
        idle();
        return activity;
    }

    /** Logs in with a gateway that holds no hardware. */
    public commandCenter loggedIn() throws Exception {
        return loggedIn(new JSONObject().put("hardware", new JSONObject()));
    }

    public static JSONObject packet(String controller, String action, Object data) throws Exception {
        return new JSONObject().put("controller", controller).put("action", action).put("data", data);
    }

    /** Runs the main looper and waits for the network until the condition holds (10 s at most). */
    public void until(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out waiting for " + what);
    }

    /** Waits until the server has received the request n times in all. */
    public void request(final String request, final int n) throws Exception {
        until(request, new Callable<Boolean>() {
            public Boolean call() {
                return server.count(request) >= n;
            }
        });
    }

    public void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Scrolls the list row by row down to the position, as a user does: the rows above give their views to the ones below. */
    public ListView scroll(int id, int position) {
        ListView list = (ListView) activity.findViewById(id);
        for (int i = 1; i <= position; i++) {
            list.setSelection(i);
            advance(20);
        }
        return list;
    }

    public boolean shown(int id) {
        View view = activity.findViewById(id);
        if (view == null || !view.isShown()) {
            return false;
        }
        return true;
    }

    public String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    public static String text(android.app.Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** The shown row of the list that holds the text, once it shows. */
    public View row(final View list, final String text) throws Exception {
        final View[] found = {null};
        until("the row " + text, new Callable<Boolean>() {
            public Boolean call() {
                ViewGroup group = (ViewGroup) list;
                for (int i = 0; i < group.getChildCount(); i++) {
                    StringBuilder out = new StringBuilder();
                    collect(group.getChildAt(i), out);
                    if (out.toString().contains(text)) {
                        found[0] = group.getChildAt(i);
                        return true;
                    }
                }
                return false;
            }
        });
        return found[0];
    }

    public void untilClosed(final android.app.Dialog dialog) throws Exception {
        until("the dialog to close", new Callable<Boolean>() {
            public Boolean call() {
                return !dialog.isShowing();
            }
        });
    }

    /** The message of the dialog shown last. */
    public String message() {
        return shadowOf(dialog()).getMessage().toString();
    }

    public void type(int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    public void typeIn(android.app.Dialog dialog, int id, String text) {
        ((TextView) dialog.findViewById(id)).setText(text);
    }

    /** The texts of every shown TextView of the activity's window, one a line. */
    public String screen() {
        StringBuilder out = new StringBuilder();
        collect(activity.getWindow().getDecorView(), out);
        return out.toString();
    }

    static void collect(View view, StringBuilder out) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /** The dialog shown last, while it shows. */
    public AlertDialog dialog() {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    public void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    public void close() {
        try {
            if (service != null) {
                service.destroy();
            }
            controller.pause().stop().destroy();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (server != null) {
            server.stop();
        }
    }

    /**
     * The app keeps its screens and dialogs in static fields; each test starts from none, as a new
     * process would.
     */
    static void resetStatics() throws Exception {
        File root = new File("target/classes/net/pelvania/hackers");
        reset(root, "net.pelvania.hackers");
        GameClient.authenticated = false;
        GameClient.pendingResponses.clear();
        TcpClient.gameClient = null;
        App.tasks.clear();
        UpdateManager.reputation = 0;
        UpdateManager.guildId = 0;
        UpdateManager.announcement = "";
        UpdateManager.ownIp = "";
        UpdateManager.storeType = 0;
        UserController.cash = 0;
        UserController.hotCoins = 0;
        UserController.guildId = 0;
        UserController.leaderId = 0;
    }

    private static void reset(File dir, String pkg) throws Exception {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                reset(file, pkg + "." + file.getName());
            } else if (file.getName().endsWith(".class") && !file.getName().startsWith("R$") && !file.getName().equals("R.class")) {
                Class<?> cls = Class.forName(pkg + "." + file.getName().replace(".class", ""), false, Harness.class.getClassLoader());
                for (Field field : cls.getDeclaredFields()) {
                    if (field.getName().equals("instance") && Modifier.isStatic(field.getModifiers()) && cls != App.class) {
                        field.setAccessible(true);
                        field.set(null, null);
                    }
                }
            }
        }
    }
}
