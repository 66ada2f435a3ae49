package net.pelvania.hackers;

import static net.pelvania.hackers.Harness.packet;
import static net.pelvania.hackers.Harness.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.concurrent.Callable;

import net.pelvania.hackers.util.AppUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Missions: my and public lists, the details dialog, start, abort, remove; creating a mission. */
@RunWith(RobolectricTestRunner.class)
public class MissionTest {
    private Harness h;

    @Before
    public void setUp() throws Exception {
        h = new Harness();
    }

    @After
    public void tearDown() {
        h.close();
    }

    private static JSONObject mission(int id, int takenBy, long left, String creator) throws Exception {
        return new JSONObject().put("id", id).put("title", "Job " + id).put("desc", "Wipe <b>it</b>")
                .put("creator_name", creator).put("taken_by", takenBy).put("pay_success", 2000).put("pay_penalty", 500)
                .put("rep_success", 4).put("rep_penalty", 1).put("target_ip", "10.0.0." + id).put("target_rep", 300)
                .put("unlist_ts", AppUtils.nowSeconds() + left);
    }

    private static JSONObject list(String action, JSONObject... missions) throws Exception {
        return packet("user", action, new JSONObject().put("missions", new JSONArray(java.util.Arrays.asList(missions))));
    }

    /** Logs in, taps the missions icon and waits for my missions. */
    private void openMine(JSONObject... missions) throws Exception {
        h.server.on("user/showMyMission", list("showMyMission", missions));
        h.loggedIn();
        h.click(R.id.img_missions);
        waitFor(R.id.mission_loading, false);
    }

    private void waitFor(final int id, final boolean shown) throws Exception {
        h.until("view " + id, new Callable<Boolean>() {
            public Boolean call() {
                return h.shown(id) == shown;
            }
        });
    }

    private View row(int list, int position) {
        ListView view = (ListView) h.activity.findViewById(list);
        view.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1000, 2000);
        h.idle();
        return view.getChildAt(position);
    }

    /** Taps the row and returns the details dialog. */
    private AlertDialog details(int list, int position) {
        row(list, position).performClick();
        h.idle();
        return h.dialog();
    }

    @Test
    public void missionsListWithCountdownsAndStartFromTheDetails() throws Exception {
        h.server.on("user/showPublicMission", list("showPublicMission", mission(7, 0, 7300, "smith")));
        h.server.on("mission/start", packet("result", "ok", new JSONObject()));
        openMine(mission(3, 12, 7300, "jones"));
        View mine = row(R.id.lv_mission, 0);
        assertEquals("Job 3", text(mine, R.id.mission_i__title));
        assertEquals("2000 HC", text(mine, R.id.mission_i_payout));
        assertEquals("+4", text(mine, R.id.mission_rep));
        assertTrue(text(mine, R.id.mission_timelimit).matches("2:0\\d:\\d\\d"));

        h.click(R.id.btn_mission_public);
        waitFor(R.id.public_missions_view, true);
        assertFalse(h.shown(R.id.my_missions_view));
        AlertDialog dialog = details(R.id.lv_p_mission, 0);
        assertEquals("Job 7", text(dialog, R.id.mission_det_title));
        assertEquals("[CONFIDENTIAL]", text(dialog, R.id.mission_det_target));
        assertEquals("+2000 HC", text(dialog, R.id.mission_det_payout_success));
        assertFalse(dialog.findViewById(R.id.btn_abort).isShown());
        dialog.findViewById(R.id.btn_start).performClick();
        h.request("mission/start", 1);
        assertEquals(7, h.server.lastData("mission/start").getInt("id"));
        h.untilClosed(dialog);
        assertEquals("Mission started! \nCheck 'In Progress'", ShadowToast.getTextOfLatestToast());
        h.request("user/showMyMission", 2);
    }

    @Test
    public void scrolledRowsCountDownTheirOwnMission() throws Exception {
        JSONObject[] missions = new JSONObject[12];
        for (int i = 0; i < missions.length; i++) {
            missions[i] = mission(i, 12, 3600 * (i + 1) + 1800, "jones");
        }
        openMine(missions);
        ListView list = h.scroll(R.id.lv_mission, 11);
        View last = list.getChildAt(list.getChildCount() - 1);
        assertEquals("Job 11", text(last, R.id.mission_i__title));
        assertTrue(text(last, R.id.mission_timelimit).startsWith("12:"));
    }

    @Test
    public void emptyOrUnreadableListsShowNoMissions() throws Exception {
        h.server.on("user/showPublicMission", list("showPublicMission"));
        openMine();
        assertTrue(h.shown(R.id.mission_no_missions));
        assertFalse(h.shown(R.id.my_missions_view));

        h.server.on("user/showMyMission", packet("user", "showMyMission", new JSONObject().put("other", 1)));
        h.click(R.id.btn_mission_public);
        h.request("user/showPublicMission", 1);
        waitFor(R.id.mission_loading, false);
        assertTrue(h.shown(R.id.mission_no_missions));
        h.click(R.id.btn_mission_my);
        h.request("user/showMyMission", 2);
        waitFor(R.id.mission_loading, false);
        assertTrue(h.shown(R.id.mission_no_missions));
        assertFalse(h.shown(R.id.my_missions_view));
    }

    @Test
    public void takenMissionCopiesTargetAndClientAndAborts() throws Exception {
        h.server.on("mission/abort", packet("result", "ok", new JSONObject()));
        openMine(mission(3, 12, 7300, "jones"));
        AlertDialog dialog = details(R.id.lv_mission, 0);
        assertEquals("10.0.0.3", text(dialog, R.id.mission_det_target));
        assertTrue(text(dialog, R.id.time_left).matches("2:0\\d:\\d\\d"));
        assertFalse(dialog.findViewById(R.id.btn_start).isShown());
        assertFalse(dialog.findViewById(R.id.btn_remove).isShown());
        dialog.findViewById(R.id.btn_cpy_target).performClick();
        assertEquals("10.0.0.3", AppUtils.getClipboardText());
        assertEquals(h.activity.getString(R.string.txt_copied_to_clip), ShadowToast.getTextOfLatestToast());
        dialog.findViewById(R.id.btn_cpy_client).performClick();
        assertEquals("jones", AppUtils.getClipboardText());
        assertEquals("Your client name has been copied to clipboard", ShadowToast.getTextOfLatestToast());

        dialog.findViewById(R.id.btn_abort).performClick();
        assertEquals("Are you sure?\n You will lose reputation points if you abort a mission.", h.message());
        h.dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        h.request("mission/abort", 1);
        assertEquals(3, h.server.lastData("mission/abort").getInt("id"));
        h.untilClosed(dialog);
        assertEquals("Mission aborted! You have lost reputation!", ShadowToast.getTextOfLatestToast());
        h.request("user/showMyMission", 2);
    }

    @Test
    public void refusedStartOnlyClosesAndRefusedAbortShowsPublicMissions() throws Exception {
        h.server.on("mission/start", packet("result", "fail", new JSONObject()));
        h.server.on("mission/abort", packet("result", "fail", new JSONObject()));
        h.server.on("user/showPublicMission", list("showPublicMission"));
        openMine(mission(1, 0, 7300, "smith"), mission(2, 12, 7300, "jones"));
        AlertDialog dialog = details(R.id.lv_mission, 0);
        dialog.findViewById(R.id.btn_start).performClick();
        h.untilClosed(dialog);
        assertEquals(0, ShadowToast.shownToastCount());

        dialog = details(R.id.lv_mission, 1);
        dialog.findViewById(R.id.btn_abort).performClick();
        h.dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        h.request("user/showPublicMission", 1);
        h.untilClosed(dialog);
        assertEquals(1, h.server.count("user/showMyMission"));
    }

    @Test
    public void failedMissionShowsHelpAndIsRemoved() throws Exception {
        h.server.on("mission/remove", packet("result", "ok", new JSONObject()));
        openMine(mission(4, 12, -5, "[System]"));
        assertEquals("Mission failed !", text(row(R.id.lv_mission, 0), R.id.mission_timelimit));
        AlertDialog dialog = details(R.id.lv_mission, 0);
        assertEquals("Mission failed!!", text(dialog, R.id.time_left));
        assertEquals("Wipe it", text(dialog, R.id.mission_det_description));
        assertFalse(dialog.findViewById(R.id.btn_abort).isShown());
        assertFalse(dialog.findViewById(R.id.btn_cpy_client).isShown());
        dialog.findViewById(R.id.hlp_mission_details).performClick();
        assertEquals(h.activity.getString(R.string.mission_details), h.message());
        h.dialog().dismiss();

        dialog.findViewById(R.id.btn_remove).performClick();
        h.request("mission/remove", 1);
        assertEquals(4, h.server.lastData("mission/remove").getInt("id"));
        h.untilClosed(dialog);
        h.request("user/showMyMission", 2);
    }

    /** Logs in, opens the missions screen and taps the create icon. */
    private AlertDialog openCreate() throws Exception {
        h.loggedIn();
        h.click(R.id.img_missions);
        h.click(R.id.btn_create_mission);
        return h.dialog();
    }

    /** Types the text into the field; releasing the last key runs the preview. */
    private static void key(AlertDialog dialog, int id, String text) {
        TextView field = (TextView) dialog.findViewById(id);
        field.setText(text);
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_0));
    }

    @Test
    public void createMissionSendsTheFormAndConfirms() throws Exception {
        h.server.on("mission/create", packet("ok", "created", new JSONObject()));
        AlertDialog form = openCreate();
        h.typeIn(form, R.id.nm_title, "Clean up");
        h.typeIn(form, R.id.nm_description, "Remove the miner");
        h.typeIn(form, R.id.win_target_ip, "10.0.0.9");
        key(form, R.id.nm_payout_hc, "2000");
        h.typeIn(form, R.id.nm_penalty_hc, "500");
        key(form, R.id.nm_copies, "2");
        assertEquals("5000", text(form, R.id.cm_total_price));
        form.findViewById(R.id.btn_create_missions).performClick();
        h.request("mission/create", 1);
        assertEquals("{\"title\":\"Clean up\",\"description\":\"Remove the miner\",\"payout\":2000,\"penalty\":500,"
                + "\"copies\":2,\"wo_1_object\":\"miner\",\"ip_target\":\"10.0.0.9\",\"c_win_type\":1,\"wo_1_count\":1,"
                + "\"wo_1_action\":\"collect\"}", h.server.lastData("mission/create").toString());
        h.untilClosed(form);
        assertEquals("Mission created!", shadowOf(h.dialog()).getTitle().toString());
        assertEquals("Your mission has been created!", h.message());
    }

    @Test
    public void submitRefusesALowPayoutAndAMissingTargetAndKeepsARefusedForm() throws Exception {
        h.server.on("mission/create", packet("user", "toast", new JSONObject().put("text", "Not enough HC")));
        AlertDialog form = openCreate();
        h.typeIn(form, R.id.nm_payout_hc, "999");
        form.findViewById(R.id.btn_create_missions).performClick();
        assertEquals("Create mission failed!", shadowOf(h.dialog()).getTitle().toString());
        assertEquals("Can't create mission:\n\nPayout must be 1000 at least", h.message());
        h.dialog().dismiss();
        h.typeIn(form, R.id.nm_payout_hc, "1000");
        form.findViewById(R.id.btn_create_missions).performClick();
        assertEquals("Can't create mission:\n\nInvalid or no IP", h.message());
        h.dialog().dismiss();
        assertEquals(0, h.server.count("mission/create"));

        form.findViewById(R.id.cm_r_msg).performClick();
        assertTrue(form.findViewById(R.id.cm_win_msg_frame).isShown());
        assertFalse(form.findViewById(R.id.cm_win_action_frame).isShown());
        form.findViewById(R.id.btn_create_missions).performClick();
        h.request("mission/create", 1);
        assertEquals(2, h.server.lastData("mission/create").getInt("c_win_type"));
        assertFalse(h.server.lastData("mission/create").has("ip_target"));
        h.until("the refusal", new Callable<Boolean>() {
            public Boolean call() {
                return "Not enough HC".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        assertTrue(form.isShowing());
    }

    @Test
    public void previewPricesTheActionAndClampsTheFields() throws Exception {
        AlertDialog form = openCreate();
        ((Spinner) form.findViewById(R.id.win_on_list_actions)).setSelection(1);
        h.advance(100);
        assertTrue(form.findViewById(R.id.cm_win_1_what_frame).isShown());
        assertTrue(form.findViewById(R.id.cm_win_1_count_frame).isShown());
        assertFalse(form.findViewById(R.id.cm_win_1_time_frame).isShown());
        key(form, R.id.cm_win_1_count, "2");
        key(form, R.id.nm_copies, "3");
        h.typeIn(form, R.id.nm_penalty_hc, "1900");
        key(form, R.id.nm_payout_hc, "2000");
        assertEquals("1500", text(form, R.id.cm_list_price));
        assertEquals("2000", text(form, R.id.cm_payout_price));
        assertEquals("13500", text(form, R.id.cm_total_price));
        assertEquals("40", text(form, R.id.cp_rep_max));
        assertEquals("20", text(form, R.id.cp_rep_min));
        assertEquals("4", text(form, R.id.cp_rep_success));
        assertEquals("1", text(form, R.id.cp_rep_fail));
        assertEquals("1800", text(form, R.id.nm_penalty_hc));

        key(form, R.id.nm_copies, "150");
        key(form, R.id.cm_win_1_count, "0");
        key(form, R.id.nm_payout_hc, "20000000");
        assertEquals("10000000", text(form, R.id.nm_payout_hc));
        assertEquals("100", text(form, R.id.nm_copies));
        assertEquals("1", text(form, R.id.cm_win_1_count));
        assertEquals("1000", text(form, R.id.cp_rep_success));
        assertEquals("500", text(form, R.id.cp_rep_fail));

        ((Spinner) form.findViewById(R.id.win_on_list_actions)).setSelection(4);
        h.advance(100);
        assertTrue(form.findViewById(R.id.cm_win_1_fname_frame).isShown());
        assertEquals("2000", text(form, R.id.cm_list_price));
    }
}
