package net.pelvania.hackers;

import static net.pelvania.hackers.Harness.packet;
import static net.pelvania.hackers.Harness.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.SystemClock;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Mail: the inbox, reading a mail and its attachment, deleting, composing and replying. */
@RunWith(RobolectricTestRunner.class)
public class MailTest {
    private Harness h;
    private TimeZone zone = TimeZone.getDefault();

    @Before
    public void setUp() throws Exception {
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        h = new Harness();
        h.server.on("mail/inbox", inbox(mail(7, "trinity", "Wake up", 1), mail(8, "morpheus", "Red pill", 0)));
        h.loggedIn(new JSONObject().put("hardware", new JSONObject()));
    }

    @After
    public void tearDown() {
        h.close();
        TimeZone.setDefault(zone);
    }

    private static JSONObject mail(int id, String from, String subject, int read) throws Exception {
        return new JSONObject().put("id", id).put("fr", from).put("s", subject).put("ir", read);
    }

    private static JSONObject inbox(JSONObject... mails) throws Exception {
        return packet("mail", "data", new JSONObject().put("mail", new JSONArray(Arrays.asList(mails))));
    }

    private static JSONObject toast(String text) throws Exception {
        return packet("message", "toast", new JSONObject().put("text", text));
    }

    private ListView list() {
        return (ListView) h.activity.findViewById(R.id.inbox_list);
    }

    private View row(int n) {
        return list().getChildAt(n);
    }

    private String rowText(int n, int id) {
        return ((TextView) row(n).findViewById(id)).getText().toString();
    }

    private void untilRows(final int n) throws Exception {
        h.until(n + " rows", new Callable<Boolean>() {
            public Boolean call() {
                return list().getChildCount() == n;
            }
        });
    }

    private AlertDialog untilDialog(final String what, final int id) throws Exception {
        h.until(what, new Callable<Boolean>() {
            public Boolean call() {
                return h.dialog() != null && h.dialog().findViewById(id) != null;
            }
        });
        return h.dialog();
    }

    private AlertDialog openMail(int n) throws Exception {
        row(n).performClick();
        return untilDialog("the mail", R.id.msg_msg);
    }

    private int icon(View view) {
        return shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void inboxListsTheMailAndARowOpensItsTextAndAttachment() throws Exception {
        h.server.on("mail/read", packet("mail", "data", new JSONObject().put("msg", new JSONObject().put("id", 8)
                .put("fr", "morpheus").put("s", "Red pill").put("m", "Take it").put("a", "pill.exe").put("ts", 1700000000))));
        h.click(R.id.tmenu_email);
        assertTrue(h.shown(R.id.frame_email));
        untilRows(2);
        assertEquals("trinity", rowText(0, R.id.mail_from));
        assertEquals("Wake up", rowText(0, R.id.mail_subject));
        assertEquals(R.drawable.message_read, icon(row(0).findViewById(R.id.img_read)));
        assertEquals("Red pill", rowText(1, R.id.mail_subject));
        assertEquals(R.drawable.message_new, icon(row(1).findViewById(R.id.img_read)));

        AlertDialog read = openMail(1);
        assertEquals(8, h.server.lastData("mail/read").getInt("id"));
        assertEquals("morpheus", text(read, R.id.msg_from));
        assertEquals("14/11 10:13 PM", text(read, R.id.msg_date));
        assertEquals("Red pill", text(read, R.id.msg_subject));
        assertEquals("Take it", text(read, R.id.msg_msg));
        assertEquals("pill.exe", text(read, R.id.msg_attachment));
        assertTrue(read.findViewById(R.id.attachment_area).isShown());
        read.findViewById(R.id.img_download).performClick();
        h.request("mail/attachment", 1);
        assertEquals(8, h.server.lastData("mail/attachment").getInt("id"));
    }

    /** A finger held on the view past the long-press timeout, then lifted. */
    private void longPress(View view) {
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 5, 5, 0));
        h.advance(ViewConfiguration.getLongPressTimeout() + 200);
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 5, 5, 0));
        h.idle();
    }

    @Test
    public void longPressAsksOpensNothingAndDeletesOnlyAfterYes() throws Exception {
        h.server.on("mail/delete", toast("Deleted"));
        h.click(R.id.tmenu_email);
        untilRows(2);
        longPress(row(0));
        assertEquals(HapticFeedbackConstants.LONG_PRESS, shadowOf(row(0)).lastHapticFeedbackPerformed());
        AlertDialog confirm = h.dialog();
        assertEquals(h.activity.getString(R.string.q_delete_email), shadowOf(confirm).getTitle().toString());
        confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        row(0).performLongClick();
        h.server.on("mail/inbox", inbox(mail(8, "morpheus", "Red pill", 0)));
        h.dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        h.request("mail/delete", 1);
        assertEquals(7, h.server.lastData("mail/delete").getInt("id"));
        untilRows(1);
        assertEquals(2, h.server.count("mail/inbox"));
        assertEquals(1, h.server.count("mail/delete"));
        assertEquals(0, h.server.count("mail/read"));
        assertEquals("morpheus", rowText(0, R.id.mail_from));
        assertEquals("Deleted", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void inboxKeepsItsRowsWhenTheReplyIsNotData() throws Exception {
        h.click(R.id.mail_title);
        untilRows(2);
        h.server.on("mail/inbox", toast("Busy"));
        h.click(R.id.stat_mail);
        h.until("the toast", new Callable<Boolean>() {
            public Boolean call() {
                return "Busy".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        assertEquals(2, list().getChildCount());
        assertTrue(h.shown(R.id.frame_email));
    }

    @Test
    public void composedMailIsSentThenTheComposerClosesAndTheInboxReloads() throws Exception {
        h.server.on("mail/send", toast("Mail sent"));
        h.click(R.id.tmenu_email);
        untilRows(2);
        h.click(R.id.compose_new_email);
        AlertDialog compose = h.dialog();
        h.typeIn(compose, R.id.mail_to, "trinity");
        h.typeIn(compose, R.id.mail_subject, "Hi");
        h.typeIn(compose, R.id.mail_message, "Knock knock");
        h.typeIn(compose, R.id.mail_attachment, "rabbit.txt");
        compose.findViewById(R.id.mail_btn_send).performClick();
        h.request("mail/send", 1);
        JSONObject sent = h.server.lastData("mail/send");
        assertEquals("trinity", sent.getString("to"));
        assertEquals("Hi", sent.getString("sub"));
        assertEquals("Knock knock", sent.getString("msg"));
        assertEquals("rabbit.txt", sent.getString("file"));
        h.request("mail/inbox", 2);
        assertFalse(compose.isShowing());
        assertEquals("Mail sent", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void replyPrefillsTheComposerAndAMailWithoutAttachmentHidesIt() throws Exception {
        h.server.on("mail/read", packet("mail", "data", new JSONObject().put("msg", new JSONObject().put("id", 7)
                .put("fr", "trinity").put("s", "Re:Wake up").put("m", "Now").put("ts", 0))));
        h.click(R.id.tmenu_email);
        untilRows(2);
        AlertDialog read = openMail(0);
        assertFalse(read.findViewById(R.id.attachment_area).isShown());
        assertEquals("01/01 12:00 AM", text(read, R.id.msg_date));
        read.findViewById(R.id.img_reply).performClick();
        AlertDialog compose = untilDialog("the composer", R.id.mail_to);
        assertEquals("trinity", text(compose, R.id.mail_to));
        assertEquals("Re:Re:Wake up", text(compose, R.id.mail_subject));
    }

    @Test
    public void sendWaitsForAReplyAndCancelClearsTheFields() throws Exception {
        h.click(R.id.tmenu_email);
        h.request("mail/inbox", 1);
        h.click(R.id.compose_new_email);
        AlertDialog compose = h.dialog();
        final View send = compose.findViewById(R.id.mail_btn_send);
        h.typeIn(compose, R.id.mail_to, "tank");
        send.performClick();
        assertFalse(send.isEnabled());
        h.request("mail/send", 1);
        List<JSONObject> received = h.server.received();
        String id = received.get(received.size() - 1).getString("packetId");
        h.server.push(packet("mail", "error", new JSONObject()).put("packetId", id));
        h.until("Send again", new Callable<Boolean>() {
            public Boolean call() {
                return send.isEnabled();
            }
        });
        assertTrue(compose.isShowing());
        assertEquals(1, h.server.count("mail/inbox"));

        ((ClipboardManager) h.activity.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("", "virus.exe"));
        compose.findViewById(R.id.paste_attachment).performClick();
        assertEquals("virus.exe", text(compose, R.id.mail_attachment));
        compose.findViewById(R.id.mail_btn_cancel).performClick();
        assertFalse(compose.isShowing());
        h.click(R.id.compose_new_email);
        assertSame(compose, h.dialog());
        assertEquals("", text(compose, R.id.mail_to));
        assertEquals("", text(compose, R.id.mail_attachment));
    }
}
