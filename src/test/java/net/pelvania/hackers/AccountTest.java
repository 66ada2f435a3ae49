package net.pelvania.hackers;

import static net.pelvania.hackers.Harness.packet;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContextWrapper;
import android.content.Intent;
import android.view.View;

import com.google.firebase.iid.FirebaseInstanceId;

import java.lang.reflect.Field;
import java.net.Socket;
import java.util.concurrent.Callable;

import net.pelvania.hackers.Modules.services.GameClient;
import net.pelvania.hackers.Modules.services.TcpClient;
import net.pelvania.hackers.dialogs.GuildProtectionDialog;
import net.pelvania.hackers.dialogs.ListDialog;
import net.pelvania.hackers.dialogs.ListDialog2;
import net.pelvania.hackers.util.AppUtils;
import net.pelvania.hackers.util.callbacks.OnCompleteCallback;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** Start and account: the handshake, the logins, registering, the update line, the status bar. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    private Harness h;

    @Before
    public void setUp() throws Exception {
        h = new Harness();
    }

    @After
    public void tearDown() {
        h.close();
    }

    private static JSONObject login(int rep) throws Exception {
        return packet("user", "login", new JSONObject().put("user", "neo"))
                .put("playerData", new JSONObject().put("rep", rep).put("cash", 1234567).put("dash", 3).put("mail", 2));
    }

    private static JSONObject failure() throws Exception {
        return packet("user", "toast", new JSONObject().put("text", "Wrong user or password"));
    }

    @Test
    public void startShakesHandsAndShowsTheLoginChoice() throws Exception {
        h.ready();
        assertEquals("Hi! Can I Join ?1", h.server.joinLine());
        assertTrue(h.shown(R.id.login_g));
        assertFalse(h.shown(R.id.loginLayout));
        assertFalse(h.shown(R.id.connectingLayout));
        assertEquals(0, h.server.count("user/join"));
    }

    @Test
    public void savedPasswordLogsInByItselfAndLoadsTheGateway() throws Exception {
        // a push token blanked on an earlier run comes back from disk as a new string
        h.loggedIn(new JSONObject().put("name", "Home").put("ip", "1.2.3.4").put("slots", 1).put("hardware", new JSONObject()),
                "gcm_token", new String(""));
        JSONObject join = h.server.lastData("user/join");
        assertEquals("neo", join.getString("user"));
        assertEquals("secret", join.getString("pass"));
        assertEquals("play", join.getString("store"));
        assertEquals(FirebaseInstanceId.getInstance().getToken(), join.getString("gcm_token"));
        assertEquals("Home", h.text(R.id.txt_gatewayname));
        assertFalse(h.shown(R.id.main_not_logged_in));
    }

    @Test
    public void manualLoginSavesTheAccountAndEntersTheGame() throws Exception {
        h.server.on("user/join", login(500));
        h.server.on("user/showHardware", packet("user", "showHardware", new JSONObject().put("hardware", new JSONObject()).put("ip", "5.6.7.8")));
        h.ready();
        h.click(R.id.other_method);
        assertTrue(h.shown(R.id.loginLayout));
        h.type(R.id.txt_user, "trinity");
        h.type(R.id.txt_pass, "matrix");
        h.click(R.id.btn_login);
        h.until("the logged-in layout", new Callable<Boolean>() {
            public Boolean call() {
                return h.shown(R.id.main_loggedin) && h.text(R.id.txt_ip).equals("5.6.7.8");
            }
        });
        assertEquals("matrix", h.server.lastData("user/join").getString("pass"));
        assertEquals("trinity", AppUtils.getStringPref("user", h.activity));
        assertEquals("matrix", AppUtils.getStringPref("pass", h.activity));
        assertEquals("default", AppUtils.getStringPref("last_login_method", h.activity));
    }

    @Test
    public void secondFailedLoginOnATestServerOffersTheLiveServer() throws Exception {
        h.server.on("user/join", failure());
        h.ready();
        h.click(R.id.other_method);
        h.type(R.id.txt_user, "neo");
        h.type(R.id.txt_pass, "wrong");
        h.click(R.id.btn_login);
        h.request("user/join", 1);
        h.until("the login form again", new Callable<Boolean>() {
            public Boolean call() {
                return h.shown(R.id.loginLayout);
            }
        });
        assertNull(h.dialog());
        assertEquals("local", AppUtils.getStringPref("server", h.activity));
        h.click(R.id.btn_login);
        h.until("the switch offer", new Callable<Boolean>() {
            public Boolean call() {
                return h.dialog() != null;
            }
        });
        assertEquals("live", AppUtils.getStringPref("server", h.activity));
        assertTrue(h.shown(R.id.loginLayout));
        assertEquals("", AppUtils.getStringPref("pass", h.activity));
    }

    @Test
    public void registerSendsTheCaptchaAndAFailureFetchesANewOne() throws Exception {
        h.server.on("user/join", failure());
        h.ready();
        h.click(R.id.btn_register_go);
        assertTrue(h.shown(R.id.registerLayout));
        h.until("the captcha", new Callable<Boolean>() {
            public Boolean call() {
                return "captcha-1".equals(h.activity.findViewById(R.id.img_captcha).getTag());
            }
        });
        h.type(R.id.reg_user, "morpheus");
        h.type(R.id.reg_pass, "red pill");
        h.type(R.id.reg_captcha, "x7y");
        h.click(R.id.btn_register);
        h.request("user/join", 1);
        JSONObject join = h.server.lastData("user/join");
        assertEquals("yes", join.getString("register"));
        assertEquals("morpheus", join.getString("user"));
        assertEquals("red pill", join.getString("pass"));
        assertEquals("captcha-1", join.getString("rid"));
        assertEquals("x7y", join.getString("cap"));
        h.until("a new captcha", new Callable<Boolean>() {
            public Boolean call() {
                return "captcha-2".equals(h.activity.findViewById(R.id.img_captcha).getTag());
            }
        });
        assertTrue(h.shown(R.id.registerLayout));
        assertFalse(h.shown(R.id.loginLayout));
    }

    @Test
    public void googleSignInLogsInAndLinksTheAccount() throws Exception {
        h.server.on("user/gplus", login(500));
        h.server.on("user/showHardware", packet("user", "showHardware", new JSONObject().put("hardware", new JSONObject())));
        h.server.on("user/gplusconnect", packet("user", "toast", new JSONObject().put("text", "Linked")));
        h.ready("gcm_token", new String(""));
        h.click(R.id.gplus);
        ShadowActivity activity = shadowOf(h.activity);
        Intent signIn = activity.getNextStartedActivityForResult().intent;
        activity.receiveResult(signIn, Activity.RESULT_OK, new Intent().putExtra("id_token", "token-1"));
        h.request("user/gplus", 1);
        assertEquals("token-1", h.server.lastData("user/gplus").getString("auth"));
        assertEquals(FirebaseInstanceId.getInstance().getToken(), h.server.lastData("user/gplus").getString("gcm_token"));
        h.until("the logged-in layout", new Callable<Boolean>() {
            public Boolean call() {
                return h.shown(R.id.main_loggedin);
            }
        });
        assertEquals("gplus", AppUtils.getStringPref("last_login_method", h.activity));

        AppUtils.setStringPref("email", "neo@example.org", h.activity);
        h.click(R.id.set_gplus_link);
        signIn = activity.getNextStartedActivityForResult().intent;
        activity.receiveResult(signIn, Activity.RESULT_OK, new Intent().putExtra("id_token", "token-2"));
        h.request("user/gplusconnect", 1);
        assertEquals("token-2", h.server.lastData("user/gplusconnect").getString("auth"));
        h.until("the linked account", new Callable<Boolean>() {
            public Boolean call() {
                return AppUtils.getStringPref("email", h.activity).equals("");
            }
        });
        assertEquals("Linked", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void googleSignInWithoutATokenFailsWithAToast() throws Exception {
        h.ready();
        h.click(R.id.gplus2);
        ShadowActivity activity = shadowOf(h.activity);
        activity.receiveResult(activity.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, new Intent());
        h.idle();
        assertEquals(h.activity.getString(R.string.failed_login_g_plus), ShadowToast.getTextOfLatestToast());
        assertEquals(0, h.server.count("user/gplus"));
    }

    @Test
    public void resetPasswordSendsTheTypedAddress() throws Exception {
        h.ready();
        h.click(R.id.reset_pass);
        AlertDialog dialog = h.dialog();
        assertNotNull(dialog);
        h.typeIn(dialog, R.id.app_input_data, "neo@example.org");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        h.request("user/request_pass", 1);
        assertEquals("neo@example.org", h.server.lastData("user/request_pass").getString("value"));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void sharedDialogsAreBuiltAgainForARecreatedScreen() throws Exception {
        h.ready();
        h.click(R.id.reset_pass);
        h.dialog().dismiss();
        ListDialog.getInstance();
        h.controller.recreate();
        h.activity = h.controller.get();
        h.click(R.id.reset_pass);
        assertSame(h.activity, ((ContextWrapper) h.dialog().getContext()).getBaseContext());
        assertSame(h.activity, ListDialog2.listView.getContext());
        assertSame(h.activity, GuildProtectionDialog.protectionList.getContext());
        ListDialog.getInstance();
        assertSame(h.activity, ListDialog.listView.getContext());
    }

    @Test
    public void updateLineShowsTheAlertAndStopsReconnecting() throws Exception {
        h.server.script().put("_update", true);
        h.open();
        h.until("the update alert and the end of reconnecting", new Callable<Boolean>() {
            public Boolean call() {
                return h.dialog() != null && GameClient.authenticated;
            }
        });
        h.server.dropClients();
        h.advance(10000);
        Thread.sleep(300);
        assertEquals(1, h.server.joins());
    }

    @Test
    public void statusBarFollowsThePlayerDataAndItsShortcuts() throws Exception {
        h.server.on("user/join", login(150));
        h.server.on("user/showHardware", packet("user", "showHardware", new JSONObject().put("hardware", new JSONObject())));
        h.open("user", "neo", "pass", "secret", "tutorials_finished", "1");
        h.until("the status bar", new Callable<Boolean>() {
            public Boolean call() {
                return h.text(R.id.stat_rep).equals("150");
            }
        });
        assertEquals("1,234,567 HC", h.text(R.id.stat_cash));
        assertEquals("3 D", h.text(R.id.stat_dash));
        assertEquals("2", h.text(R.id.stat_mail));
        assertTrue(h.shown(R.id.low_rep_warning));

        h.server.on("user/showHardware", packet("user", "showHardware", new JSONObject().put("hardware", new JSONObject()))
                .put("playerData", new JSONObject().put("rep", 201).put("cash", 5).put("dash", 0)));
        h.click(R.id.img_hardware);
        h.until("a reputation past 200", new Callable<Boolean>() {
            public Boolean call() {
                return h.text(R.id.stat_rep).equals("201");
            }
        });
        assertFalse(h.shown(R.id.low_rep_warning));
        assertEquals("0", h.text(R.id.stat_mail));

        h.click(R.id.stat_cash);
        assertTrue(h.shown(R.id.frame_shop));
        h.request("shop/list", 1);
        h.click(R.id.stat_mail);
        assertTrue(h.shown(R.id.frame_email));
        h.request("mail/inbox", 1);
        h.click(R.id.stat_dash);
        h.request("user/getSKUS", 1);
    }

    @Test
    public void tutorialShowsTheStepTextAndOnlyItsIcons() throws Exception {
        h.server.on("user/join", login(10));
        h.server.on("user/showHardware", packet("user", "showHardware", new JSONObject().put("hardware", new JSONObject())));
        h.server.on("user/showMyFiles", packet("user", "showMyFiles", new JSONObject().put("files", new JSONObject())));
        h.open("user", "neo", "pass", "secret");
        final String desktop = h.activity.getString(R.string.tutorial_desktop);
        h.until("the first step", new Callable<Boolean>() {
            public Boolean call() {
                return h.screen().contains(desktop);
            }
        });
        assertFalse(h.shown(R.id.img_connection));
        assertFalse(h.shown(R.id.img_hardware));
        assertFalse(h.shown(R.id.img_files));
        assertTrue(h.shown(R.id.img_desktop));

        h.click(R.id.img_desktop);
        assertTrue(h.screen().contains(h.activity.getString(R.string.tutorial_open_daily_package)));
        AppUtils.setStringPref("tutorial_daily_package", "1", h.activity);
        h.click(R.id.img_messages);
        assertTrue(h.screen().contains(h.activity.getString(R.string.tutorial_connection_manager)));
        assertTrue(h.shown(R.id.img_connection));
        assertFalse(h.shown(R.id.img_hardware));
    }

    @Test
    public void lostConnectionRunsTheCleanupsAndReconnects() throws Exception {
        h.loggedIn(new JSONObject().put("hardware", new JSONObject()));
        Field field = TcpClient.class.getDeclaredField("socket");
        field.setAccessible(true);
        Socket lost = (Socket) field.get(TcpClient.gameClient.tcpClient);
        final boolean[] ran = {false};
        App.registerTask(new OnCompleteCallback() {
            public void onComplete() {
                ran[0] = true;
            }
        });
        h.server.dropClients();
        h.until("the connecting text", new Callable<Boolean>() {
            public Boolean call() {
                return h.shown(R.id.connectingLayout);
            }
        });
        assertTrue(ran[0]);
        assertFalse(h.shown(R.id.main_loggedin));
        h.advance(4000);
        h.until("the second login", new Callable<Boolean>() {
            public Boolean call() {
                return h.server.joins() == 2 && h.server.count("user/join") == 2 && h.shown(R.id.main_loggedin);
            }
        });
        assertTrue(lost.isClosed());
    }

    @Test
    public void backAsksBeforeLeavingAndNoKeepsTheApp() throws Exception {
        h.ready();
        h.activity.onBackPressed();
        AlertDialog dialog = h.dialog();
        assertNotNull(dialog);
        assertEquals("Disconnect ?", shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        h.idle();
        assertFalse(dialog.isShowing());
        assertFalse(h.activity.isFinishing());
        assertEquals(View.VISIBLE, h.activity.findViewById(R.id.login_g).getVisibility());
    }
}
