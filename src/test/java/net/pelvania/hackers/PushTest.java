package net.pelvania.hackers;

import static net.pelvania.hackers.Harness.packet;
import static net.pelvania.hackers.Harness.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import net.pelvania.hackers.Modules.services.TcpClient;
import net.pelvania.hackers.Service.Firebase;
import net.pelvania.hackers.Service.FirebaseID;
import net.pelvania.hackers.util.AppUtils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The server's input prompt (VApp push) and the Firebase pushes: notification banner, key, refreshed token. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private Harness h;

    @Before
    public void setUp() throws Exception {
        h = new Harness();
    }

    @After
    public void tearDown() {
        h.close();
    }

    private AlertDialog prompt(String text) throws Exception {
        h.server.push(packet("VApp", "input", new JSONObject().put("prompt", text).put("app", "/home/Desktop/scan.exe").put("param", "port")));
        h.until("the prompt", new Callable<Boolean>() {
            public Boolean call() {
                return h.dialog() != null;
            }
        });
        return h.dialog();
    }

    private void push(String... pairs) {
        Map<String, String> data = new HashMap<String, String>();
        for (int i = 0; i < pairs.length; i += 2) {
            data.put(pairs[i], pairs[i + 1]);
        }
        Robolectric.buildService(Firebase.class).create().get().onMessageReceived(new RemoteMessage(data));
        h.idle();
    }

    @Test
    public void serverPromptSendsTheTypedValueBackToTheProgram() throws Exception {
        h.server.on("fileman/returnInput", packet("message", "toast", new JSONObject().put("text", "Port set")));
        h.loggedIn();
        AlertDialog dialog = prompt("Which port?");
        assertEquals("Which port?", text(dialog, R.id.app_input_prompt));
        h.typeIn(dialog, R.id.app_input_data, "8080");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        h.idle();
        assertFalse(dialog.isShowing());
        h.request("fileman/returnInput", 1);
        JSONObject sent = h.server.lastData("fileman/returnInput");
        assertEquals("/home/Desktop/scan.exe", sent.getString("app_path"));
        assertEquals("port", sent.getString("param_name"));
        assertEquals("8080", sent.getString("param_value"));
        h.until("the program's answer", new Callable<Boolean>() {
            public Boolean call() {
                return "Port set".equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    @Test
    public void promptStartsEmptyPastesTheClipboardAndCancelSendsNothing() throws Exception {
        h.loggedIn();
        AlertDialog dialog = prompt("Which port?");
        h.typeIn(dialog, R.id.app_input_data, "80");
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        h.idle();
        assertFalse(dialog.isShowing());
        AppUtils.copyGeneral("443");
        dialog = prompt("Which other port?");
        assertEquals("", text(dialog, R.id.app_input_data));
        dialog.findViewById(R.id.img_paste).performClick();
        assertEquals("443", text(dialog, R.id.app_input_data));
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Thread.sleep(300);
        assertEquals(0, h.server.count("fileman/returnInput"));
    }

    @Test
    public void notificationPushShowsOnTheBannerForSevenSeconds() throws Exception {
        h.loggedIn();
        push("controller", "notification", "action", "notify", "text", "Your miner is full");
        assertTrue(h.shown(R.id.alert_layout));
        assertEquals("- Your miner is full", h.text(R.id.noti_text));
        h.advance(3000);
        push("controller", "notification", "action", "notify", "text", "Guild war");
        assertEquals("- Your miner is full\n- Guild war", h.text(R.id.noti_text));
        h.advance(4000);
        assertEquals("- Guild war", h.text(R.id.noti_text));
        h.advance(3000);
        assertFalse(h.shown(R.id.alert_layout));
        assertEquals("", h.text(R.id.noti_text));
    }

    @Test
    public void bannerClearsByItsButtonAndOtherPushesLeaveIt() throws Exception {
        h.loggedIn();
        push();
        push("controller", "notification", "action", "unknown", "text", "lost");
        push("controller", "other", "action", "notify", "text", "lost");
        push("action", "notify", "text", "lost");
        assertFalse(h.shown(R.id.alert_layout));
        push("controller", "notification", "action", "notify", "text", "Raid");
        h.click(R.id.clear_noti);
        assertFalse(h.shown(R.id.alert_layout));
        assertEquals("", h.text(R.id.noti_text));
    }

    @Test
    public void keyPushIsKeptOnTheGameClient() throws Exception {
        h.loggedIn();
        push("controller", "key", "action", "k-42");
        assertEquals("k-42", TcpClient.gameClient.pushKey);
    }

    @Test
    public void refreshedTokenGoesWithTheNextJoin() throws Exception {
        Robolectric.buildService(FirebaseID.class).create().get().onTokenRefresh();
        String token = FirebaseInstanceId.getInstance().getToken();
        assertEquals(token, AppUtils.getStringPref("gcm_token", RuntimeEnvironment.getApplication()));
        h.loggedIn();
        assertEquals(token, h.server.lastData("user/join").getString("gcm_token"));
        assertEquals("", AppUtils.getStringPref("gcm_token", h.activity));
    }
}
