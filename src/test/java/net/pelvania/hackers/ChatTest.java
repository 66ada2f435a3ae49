package net.pelvania.hackers;

import static net.pelvania.hackers.Harness.packet;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Paint;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.concurrent.Callable;

import net.pelvania.hackers.chat.ChatRoomManager;
import net.pelvania.hackers.util.AppUtils;
import net.pelvania.hackers.util.UpdateManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Chat: rooms and messages pushed by the server, the room list, sending, the chat bar, the announcement, the user card. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {
    private Harness h;

    @Before
    public void setUp() throws Exception {
        h = new Harness();
        h.loggedIn(new JSONObject().put("hardware", new JSONObject()));
    }

    @After
    public void tearDown() {
        h.close();
    }

    private void push(String action, JSONObject data) throws Exception {
        h.server.push(packet("message", action, data).put("packetId", "0"));
    }

    private void chat(int typ, String cid, String f, String fo, String msg, JSONObject dat) throws Exception {
        push("chat", new JSONObject().put("typ", typ).put("cid", cid).put("f", f).put("fo", fo).put("msg", msg).put("dat", dat));
    }

    private void addRoom(String cid, String name, String icon, boolean readonly) throws Exception {
        chat(4, "", "", "", "", new JSONObject().put("cid", cid).put("name", name).put("icon", icon).put("readonly", readonly)
                .put("msgs", new JSONArray()));
    }

    private ChatRoomManager.ChatRoom room(String cid) {
        return h.activity.chatPanel.rooms.get(cid);
    }

    private String lines(String cid) {
        return room(cid).views.chatView.getText().toString();
    }

    private void untilLines(final String cid, final String text) throws Exception {
        h.until(text, new Callable<Boolean>() {
            public Boolean call() {
                return room(cid) != null && lines(cid).contains(text);
            }
        });
    }

    private boolean shown(String cid) {
        return room(cid).views.chatView.isShown();
    }

    @Test
    public void pushedRoomsAndMessagesShowAndASentLineReachesTheServer() throws Exception {
        addRoom("c1", "Global", "country", false);
        addRoom("g1", "Guild", "guild", false);
        chat(1, "c1", "trinity: ", "trinity", "wake up", null);
        untilLines("c1", "trinity: wake up");
        assertEquals("trinity: wake up", h.text(R.id.txt_chat_last));
        h.click(R.id.img_messages);
        assertTrue(h.shown(R.id.chat_container));
        assertTrue(shown("c1"));
        assertFalse(shown("g1"));
        assertEquals("Global", room("c1").views.nameView.getText().toString());

        room("c1").views.inputView.setText("hello\n all");
        room("c1").views.sendButton.performClick();
        h.request("user/chatv2", 1);
        JSONObject sent = h.server.lastData("user/chatv2");
        assertEquals("hello all", sent.getString("txt"));
        assertEquals("c1", sent.getString("cid"));
        assertEquals("", room("c1").views.inputView.getText().toString());
    }

    @Test
    public void roomListSwitchesTheShownRoom() throws Exception {
        addRoom("c1", "Global", "country", false);
        addRoom("g1", "Guild", "guild", true);
        untilRoom("g1");
        h.click(R.id.img_messages);
        room("c1").views.menuButton.performClick();
        h.idle();
        ListView list = (ListView) h.dialog().findViewById(R.id.listView);
        assertEquals(2, list.getChildCount());
        String first = ((TextView) list.getChildAt(0)).getText().toString();
        assertTrue(first.equals("Global") || first.equals("Guild"));
        list.getChildAt(first.equals("Guild") ? 0 : 1).performClick();
        h.idle();
        assertNull(h.dialog());
        assertTrue(shown("g1"));
        assertFalse(shown("c1"));
        assertFalse(room("g1").views.sendButton.isShown());
        assertFalse(room("g1").views.inputView.isShown());
    }

    @Test
    public void chatBarShowsTheLastLineOfAnotherRoomAndATapOpensThatRoom() throws Exception {
        addRoom("c1", "Global", "country", false);
        addRoom("g1", "Guild", "guild", false);
        chat(1, "c1", "trinity", "trinity", "first", null);
        untilLines("c1", "first");
        assertEquals("trinity: first", h.text(R.id.txt_chat_last));
        h.click(R.id.img_messages);
        chat(1, "c1", "trinity", "trinity", "same room", null);
        untilLines("c1", "same room");
        assertEquals("trinity: first", h.text(R.id.txt_chat_last));
        chat(1, "g1", "<b>morpheus</b>", "morpheus", "follow <i>me</i>", null);
        untilLines("g1", "follow me");
        assertEquals("morpheus: follow me", h.text(R.id.txt_chat_last));
        assertEquals(R.mipmap.guild, icon(R.id.img_chat_last));
        chat(1, "g1", "tank: ", "tank", "", null);
        untilLines("g1", "tank");
        assertEquals("morpheus: follow me", h.text(R.id.txt_chat_last));
        chat(8, "g1", "", "", "Server news", null);
        untilLines("g1", "Server news");
        assertEquals("Server news", h.text(R.id.txt_chat_last));
        assertEquals(R.mipmap.announcement, icon(R.id.img_chat_last));

        h.click(R.id.img_hardware);
        h.click(R.id.txt_chat_last);
        assertTrue(h.shown(R.id.chat_container));
        assertTrue(shown("g1"));
        assertFalse(shown("c1"));
    }

    @Test
    public void roomPushesAddOnceReplaceTheHistoryAndRemoveAndALostConnectionClearsAll() throws Exception {
        AppUtils.setStringPref("chat_lines", "10", h.activity);
        JSONArray history = new JSONArray();
        for (int i = 0; i < 12; i++) {
            history.put(new JSONObject().put("typ", 1).put("f", "neo: ").put("msg", "m" + i));
        }
        addRoom("c1", "Global", "country", false);
        untilRoom("c1");
        h.click(R.id.img_messages);
        chat(4, "", "", "", "", new JSONObject().put("cid", "c1").put("name", "Again"));
        chat(32, "", "", "", "", new JSONObject().put("cid", "c1").put("msgs", history));
        untilLines("c1", "m11");
        assertEquals("Global", room("c1").views.nameView.getText().toString());
        assertFalse(lines("c1").contains("neo: m1\n"));
        assertTrue(lines("c1").startsWith("neo: m2\n"));
        assertEquals(1, h.activity.chatPanel.rooms.size());

        AppUtils.setStringPref("chat_lines", "5", h.activity);
        for (int i = 12; i < 101; i++) {
            history.put(new JSONObject().put("typ", 1).put("f", "neo: ").put("msg", "m" + i));
        }
        chat(32, "", "", "", "", new JSONObject().put("cid", "c1").put("msgs", history));
        untilLines("c1", "m100");
        assertTrue(lines("c1").startsWith("neo: m1\n"));
        h.advance(1000);
        room("c1").views.chatView.scrollTo(0, 0);
        chat(32, "", "", "", "", new JSONObject().put("cid", "c1").put("msgs", history));
        untilLines("c1", "neo: m0\n");

        final View layout = (View) room("c1").views.chatView.getParent();
        chat(2, "", "", "", "", new JSONObject().put("cid", "c1"));
        h.until("the room's removal", new Callable<Boolean>() {
            public Boolean call() {
                return room("c1") == null && layout.getParent() == null;
            }
        });
        addRoom("g1", "Guild", "guild", false);
        untilRoom("g1");
        h.server.dropClients();
        h.until("no rooms after the lost connection", new Callable<Boolean>() {
            public Boolean call() {
                return h.activity.chatPanel.rooms.isEmpty() && ((ViewGroup) h.activity.findViewById(R.id.chat_container)).getChildCount() == 0;
            }
        });
    }

    @Test
    public void onlyNonEmptyTextIsSentAndTheKeyboardActionSends() throws Exception {
        addRoom("c1", "Global", "country", false);
        untilRoom("c1");
        h.click(R.id.img_messages);
        room("c1").views.inputView.setText("\n");
        room("c1").views.sendButton.performClick();
        room("c1").views.inputView.setText("ping");
        room("c1").views.inputView.onEditorAction(EditorInfo.IME_ACTION_SEND);
        h.request("user/chatv2", 1);
        assertEquals("ping", h.server.lastData("user/chatv2").getString("txt"));
        assertEquals(1, h.server.count("user/chatv2"));
    }

    @Test
    public void announcementShowsAboveTheRoomWhileItHasText() throws Exception {
        addRoom("c1", "Global", "country", false);
        push("announcement", new JSONObject().put("text", "<b>Maintenance</b> at noon"));
        untilRoom("c1");
        h.until("the announcement", new Callable<Boolean>() {
            public Boolean call() {
                return !UpdateManager.announcement.equals("");
            }
        });
        h.click(R.id.img_messages);
        assertTrue(room("c1").views.announcementView.isShown());
        assertEquals("Maintenance at noon", room("c1").views.announcementView.getText().toString());

        push("announcement", new JSONObject().put("text", ""));
        h.until("no announcement", new Callable<Boolean>() {
            public Boolean call() {
                return UpdateManager.announcement.equals("");
            }
        });
        h.click(R.id.img_messages);
        assertFalse(room("c1").views.announcementView.isShown());
    }

    @Test
    public void senderNameOpensTheUserCardWhoseButtonsWriteIntoTheRoom() throws Exception {
        addRoom("c1", "Global", "country", false);
        chat(1, "c1", "<b>trinity</b>: ", "trin", "hi", null);
        untilLines("c1", "trinity: hi");
        h.click(R.id.img_messages);
        tapSender("c1");
        AlertDialog card = h.dialog();
        assertEquals("...", ((TextView) card.findViewById(R.id.txt_name)).getText().toString());
        assertFalse(card.findViewById(R.id.btn_kick).isShown());
        h.request("chat/info", 1);
        assertEquals("trin", h.server.lastData("chat/info").getString("un"));
        assertEquals("c1", h.server.lastData("chat/info").getString("room"));
        h.server.on("chat/info", packet("chat", "info", new JSONObject().put("hacker", "Trinity").put("guild", "Zion")
                .put("gp", "ZN").put("rep", 900).put("cc", true)));
        tapSender("c1");
        final TextView name = (TextView) card.findViewById(R.id.txt_name);
        h.until("the card", new Callable<Boolean>() {
            public Boolean call() {
                return name.getText().toString().equals("Trinity");
            }
        });
        assertEquals("Zion", ((TextView) card.findViewById(R.id.txt_guild)).getText().toString());
        assertEquals("900", ((TextView) card.findViewById(R.id.txt_rep)).getText().toString());
        assertTrue(card.findViewById(R.id.btn_kick).isShown());
        assertTrue(card.findViewById(R.id.btn_warn).isShown());
        assertFalse(card.findViewById(R.id.btn_report).isShown());
        card.findViewById(R.id.btn_pm).performClick();
        assertFalse(card.isShowing());
        assertEquals("#trin ", room("c1").views.inputView.getText().toString());

        String[][] buttons = {{"btn_pm", "hi", "hi trin "}, {"btn_mention", "", " trin "}, {"btn_mention", "hi ", "hi trin "},
                {"btn_kick", "hi", "/block trin"}, {"btn_warn", "hi", "/warn trin"}};
        for (String[] button : buttons) {
            room("c1").views.inputView.setText(button[1]);
            tapSender("c1");
            h.dialog().findViewById(h.activity.getResources().getIdentifier(button[0], "id", h.activity.getPackageName())).performClick();
            assertEquals(button[0], button[2], room("c1").views.inputView.getText().toString());
        }

        tapSender("c1");
        h.request("chat/info", 8);
        h.until("the guild link", new Callable<Boolean>() {
            public Boolean call() {
                return "ZN".equals(h.dialog().findViewById(R.id.txt_guild).getTag());
            }
        });
        h.dialog().findViewById(R.id.txt_guild).performClick();
        h.request("guild/search", 1);
        assertEquals("ZN", h.server.lastData("guild/search").getString("term"));
    }

    @Test
    public void cardRolesFollowTheReplyAndOnlyPlayerLinesHaveANameToTap() throws Exception {
        h.server.on("chat/info", packet("chat", "info", new JSONObject().put("hacker", "Tank").put("guild", "").put("cr", true)));
        addRoom("c1", "Global", "country", false);
        chat(1, "c1", "tank: ", "tank", "one", null);
        chat(1, "c1", "t", "t", "two", null);
        chat(8, "c1", "system: ", "system", "three", null);
        untilLines("c1", "three");
        h.click(R.id.img_messages);
        Spanned text = (Spanned) room("c1").views.chatView.getText();
        assertEquals(1, text.getSpans(0, text.length(), ClickableSpan.class).length);
        assertEquals("tank: one\ntwo\nthree\n", text.toString());
        tapSender("c1");
        h.request("chat/info", 1);
        final TextView rep = (TextView) h.dialog().findViewById(R.id.txt_rep);
        h.until("the card", new Callable<Boolean>() {
            public Boolean call() {
                return rep.getText().toString().equals("0");
            }
        });
        assertTrue(h.dialog().findViewById(R.id.btn_report).isShown());
        assertFalse(h.dialog().findViewById(R.id.btn_kick).isShown());
        assertFalse(h.dialog().findViewById(R.id.btn_warn).isShown());
        assertEquals("", h.dialog().findViewById(R.id.txt_guild).getTag());
        assertEquals(0, ((TextView) h.dialog().findViewById(R.id.txt_guild)).getPaintFlags() & Paint.UNDERLINE_TEXT_FLAG);
    }

    private void tapSender(String cid) {
        Spanned text = (Spanned) room(cid).views.chatView.getText();
        text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(room(cid).views.chatView);
        h.idle();
    }

    private void untilRoom(final String cid) throws Exception {
        h.until(cid, new Callable<Boolean>() {
            public Boolean call() {
                return room(cid) != null;
            }
        });
    }

    private int icon(int id) {
        return shadowOf(((ImageView) h.activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }
}
