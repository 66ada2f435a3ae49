package net.pelvania.hackers;

import static net.pelvania.hackers.Harness.packet;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.concurrent.Callable;

import eu.livotov.labs.android.camview.ScannerLiveView;

import net.pelvania.hackers.util.AppUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** The gateway: hardware, software, the file manager with its file details, and the desktop. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class GatewayTest {
    private static final int HW = R.id.lv_hardware, SW = R.id.lv_software, FILES = R.id.lv_files, GRID = R.id.grid_files;
    private static final String[] TUTORIAL = {"tutorials_finished", "", "tutorial_desktop", "1", "tutorial_daily_package", "1",
            "tutorial_connection_manager", "1", "tutorial_add_ip", "1", "tutorial_connect_ip", "1"};
    private Harness h;
    private AlertDialog details;

    @Before
    public void setUp() throws Exception {
        h = new Harness();
    }

    @After
    public void tearDown() {
        h.close();
    }

    /** The texts a view shows, one a line. */
    private static String texts(View view) {
        StringBuilder out = new StringBuilder();
        Harness.collect(view, out);
        return out.toString();
    }

    /** The shown row of the list that shows the given text as one of its lines, or null. */
    private View row(int list, String name) {
        h.idle();
        ViewGroup view = (ViewGroup) h.activity.findViewById(list);
        for (int i = 0; i < view.getChildCount(); i++) {
            if (("\n" + texts(view.getChildAt(i))).contains("\n" + name + "\n")) {
                return view.getChildAt(i);
            }
        }
        return null;
    }

    /** The names of a file list's shown rows, one a line. */
    private String names(int list) {
        h.idle();
        ViewGroup view = (ViewGroup) h.activity.findViewById(list);
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < view.getChildCount(); i++) {
            Harness.collect(view.getChildAt(i).findViewById(R.id.file_name), out);
        }
        return out.toString();
    }

    /** Waits until the row named name shows the text, and returns it. */
    private View rowShows(final int list, final String name, final String text) throws Exception {
        h.until(name + " " + text, new Callable<Boolean>() {
            public Boolean call() {
                return row(list, name) != null && texts(row(list, name)).contains(text);
            }
        });
        return row(list, name);
    }

    private void open(int list, String name) {
        row(list, name).performClick();
        h.idle();
    }

    private void tap(View view, int id) {
        view.findViewById(id).performClick();
        h.idle();
    }

    private void tap(int id) {
        tap(details.getWindow().getDecorView(), id);
    }

    private View in(int id) {
        return details.findViewById(id);
    }

    private String dialogText() {
        return texts(h.dialog().getWindow().getDecorView());
    }

    private void answer(int button) {
        h.dialog().getButton(button).performClick();
        h.idle();
    }

    private String clip() {
        ClipboardManager clipboard = (ClipboardManager) h.activity.getSystemService(Context.CLIPBOARD_SERVICE);
        return clipboard.getPrimaryClip().getDescription().getLabel() + ": " + AppUtils.getClipboardText();
    }

    /** The data of the last such request, as the server received it (waits for one). */
    private String sent(String request) throws Exception {
        h.request(request, 1);
        return h.server.lastData(request).toString().replace("\\/", "/");
    }

    private void until(Callable<Boolean> condition) throws Exception {
        h.until("the screen", condition);
    }

    private void shows(final String text) throws Exception {
        until(new Callable<Boolean>() {
            public Boolean call() {
                return h.screen().contains(text);
            }
        });
    }

    private void toast(final String text) throws Exception {
        until(new Callable<Boolean>() {
            public Boolean call() {
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    /** Waits for a dialog other than the one given to show, and returns it. */
    private AlertDialog next(final AlertDialog previous) throws Exception {
        until(new Callable<Boolean>() {
            public Boolean call() {
                return h.dialog() != null && h.dialog() != previous;
            }
        });
        return h.dialog();
    }

    private static JSONObject part(String type, int level, int max, String func) throws Exception {
        return new JSONObject().put("n", type).put("t", type).put("l", level).put("ml", max).put("price", 500)
                .put("funcn", func).put("d", type + " help");
    }

    private static JSONObject gateway(int slots, JSONObject hardware) throws Exception {
        return new JSONObject().put("name", "Home").put("ip", "1.2.3.4").put("slots", slots).put("hardware", hardware);
    }

    private void login(JSONObject hardware, String... prefs) throws Exception {
        h.loggedIn(gateway(0, hardware).put("name", "Gate"), prefs);
    }

    /** Logs in and opens the hardware screen, the server answering with the given gateway. */
    private void openHardware(JSONObject gateway) throws Exception {
        login(new JSONObject());
        h.server.on("user/showHardware", packet("user", "showHardware", gateway));
        h.click(R.id.img_hardware);
        h.request("user/showHardware", 2);
        shows("Home\n");
    }

    @Test
    public void hardwareScreenShowsThePartsTheGatewayAndCopiesTheIp() throws Exception {
        openHardware(gateway(2, new JSONObject().put("CPU", part("CPU", 3, 32, ""))));
        assertTrue(h.screen().contains("Home\nIP:\n1.2.3.4\nSlots:\n2\nCPU\n3/32\n188 MHz\nUpgrade HC 500\nInfo\n"));
        assertTrue(row(HW, "Add hardware").isShown());
        h.click(R.id.txt_ip);
        assertEquals("My Address: 1.2.3.4", clip());
        assertEquals(h.activity.getString(R.string.txt_copied_to_clip), ShadowToast.getTextOfLatestToast());
        tap(row(HW, "CPU"), R.id.description);
        assertTrue(dialogText().contains("CPU help"));
    }

    @Test
    public void partUpgradesCountsDownAndRunsItsFunction() throws Exception {
        JSONObject parts = new JSONObject().put("RAM", part("RAM", 3, 18, "")).put("MINER", part("MINER", 2, 16, "mine"));
        openHardware(gateway(2, parts));
        JSONObject running = new JSONObject(parts.toString());
        running.getJSONObject("RAM").put("upleft", 2).put("uptotal", 4);
        h.server.on("user/upgrade", packet("user", "upgrade", gateway(2, running)));
        tap(row(HW, "RAM"), R.id.btn_upgrade);
        assertEquals("{\"type\":\"hardware\",\"id\":\"RAM\"}", sent("user/upgrade"));
        View ram = rowShows(HW, "RAM", "0:00:02");
        assertEquals("RAM\n3/18\n16 MB\n0:00:02\nInfo\n", texts(ram));
        assertEquals(50, ((ProgressBar) ram.findViewById(R.id.hardware_finishbar)).getProgress());
        h.advance(1000);
        assertEquals(75, ((ProgressBar) ram.findViewById(R.id.hardware_finishbar)).getProgress());
        h.server.on("user/showHardware"); // the reload at 0 stays unanswered, so its reply can't redraw the row before the check
        h.advance(1000);
        assertTrue(texts(ram).contains("0:00:00"));
        h.request("user/showHardware", 3);

        tap(row(HW, "MINER"), R.id.btn_func);
        assertEquals("{\"id\":\"mine\",\"type\":\"MINER\"}", sent("user/hardwareaction"));
    }

    @Test
    public void scrolledPartRowsCountDownTheirOwnUpgrade() throws Exception {
        JSONObject parts = new JSONObject();
        for (int i = 0; i < 20; i++) {
            parts.put("P" + i, part("CPU", 3, 32, "").put("n", "P" + i).put("upleft", 3600 * (i + 1)).put("uptotal", 100000));
        }
        openHardware(gateway(0, parts));
        h.scroll(HW, 19);
        rowShows(HW, "P19", "20:00:00");
    }

    @Test
    public void uninstallAsksFirstAndRedrawsFromTheReply() throws Exception {
        openHardware(gateway(1, new JSONObject().put("CPU", part("CPU", 3, 32, ""))));
        h.server.on("user/uninstall", packet("user", "uninstall", gateway(1, new JSONObject())));
        row(HW, "CPU").performLongClick();
        assertEquals(h.activity.getString(R.string.q_delete_hardware), shadowOf(h.dialog()).getTitle().toString());
        answer(AlertDialog.BUTTON_NEGATIVE);
        row(HW, "CPU").performLongClick();
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals("{\"type\":\"hardware\",\"id\":\"CPU\"}", sent("user/uninstall"));
        rowShows(HW, "Add hardware", "Add hardware");
        assertNull(row(HW, "CPU"));
        assertEquals(1, h.server.count("user/uninstall"));
    }

    @Test
    public void freeSlotOpensTheShopAtTheHardwareItems() throws Exception {
        openHardware(gateway(1, new JSONObject()));
        h.server.on("shop/list", packet("shop", "list", new JSONObject().put("items", new JSONArray()
                .put(new JSONObject().put("cat", "virus").put("name", "Worm"))
                .put(new JSONObject().put("cat", "hardware").put("name", "Fan")))));
        tap(row(HW, "Add hardware"), R.id.btn_add_hardware);
        h.request("shop/list", 1);
        shows("Fan\n");
        assertTrue(h.shown(R.id.frame_shop));
        assertFalse(h.shown(R.id.frame_hardware));
        assertFalse(h.screen().contains("Worm"));
    }

    @Test
    public void partRowsFollowTheirTypeLevelAndLimits() throws Exception {
        JSONObject parts = new JSONObject().put("FAN", part("FAN", 7, 9, "spin"))
                .put("CPU", part("CPU", 32, 32, "").put("upleft", 5).put("uptotal", 10)).put("NET", part("NET", 4, 16, ""));
        openHardware(gateway(2, new JSONObject()).put("hardware", parts.toString()));
        assertEquals("FAN\n7/9\nLevel 7\nUpgrade HC 500\nspin\nInfo\n", texts(row(HW, "FAN")));
        assertEquals("CPU\n32/32\n64 X 3.27 GHz\nInfo\n", texts(row(HW, "CPU")));
        assertEquals("NET\n4/16\n128 kbps\nUpgrade HC 500\nInfo\n", texts(row(HW, "NET")));
        assertEquals(4, App.netLevel);
        assertNull(row(HW, "Add hardware"));
    }

    @Test
    public void replyThatIsNoGatewayIsPassedOnAndKeepsTheList() throws Exception {
        openHardware(gateway(1, new JSONObject()));
        h.server.on("user/showHardware", packet("user", "toast", new JSONObject().put("text", "Busy")));
        h.click(R.id.img_hardware);
        toast("Busy");
        assertTrue(h.screen().contains("Home\n"));
        assertTrue(row(HW, "Add hardware").isShown());
    }

    @Test
    public void firstCpuUpgradeMovesTheTutorialOn() throws Exception {
        login(new JSONObject().put("CPU", part("CPU", 1, 32, "")), TUTORIAL);
        h.click(R.id.img_hardware);
        h.server.on("user/upgrade", packet("user", "upgrade", gateway(1, new JSONObject().put("CPU", part("CPU", 1, 32, ""))))
                .put("playerData", new JSONObject().put("rep", 20)));
        tap(row(HW, "CPU"), R.id.btn_upgrade);
        shows(h.activity.getString(R.string.tutorial_upgrade_passcrack));
        assertEquals("1", AppUtils.getStringPref("tutorial_upgrade_cpu", h.activity));
        assertTrue(h.shown(R.id.img_software));
        assertFalse(h.shown(R.id.img_missions));
    }

    private static JSONObject program(int level, String act, long acta, long actc) throws Exception {
        return new JSONObject().put("aid", "_PASSWORD").put("id", 7).put("category", "crack").put("title", "Cracker")
                .put("level", level).put("icon", "PASSWORD").put("upprice", 300).put("iupprice", 5)
                .put("act", act).put("acta", acta).put("actc", actc).put("desc", "Cracks passwords");
    }

    private static JSONObject software(String action, long ts, JSONObject program) throws Exception {
        return packet("user", action, new JSONObject().put("ts", ts).put("software", new JSONObject().put("_PASSWORD", program)));
    }

    /** Logs in and opens the software screen, the server answering with the given program. */
    private View openSoftware(long ts, JSONObject program, String... prefs) throws Exception {
        login(new JSONObject(), prefs);
        h.server.on("user/showSoftware", software("showSoftware", ts, program));
        h.click(R.id.img_software);
        h.request("user/showSoftware", 1);
        return rowShows(SW, "Cracker", "Info");
    }

    @Test
    public void softwareScreenListsTheProgramsAndRunsAnAction() throws Exception {
        View row = openSoftware(200, program(11, "crack", 100, 50));
        assertTrue(h.shown(R.id.frame_software));
        assertEquals("Cracker\nV2.0\nUpgrade HC 300\ncrack\nInfo\n", texts(row));
        tap(row, R.id.description);
        assertTrue(dialogText().contains("Cracks passwords"));
        h.dialog().dismiss();
        tap(row, R.id.btn_software_i_action);
        assertEquals("{\"aid\":\"_PASSWORD\"}", sent("software/action"));
        assertFalse(texts(row).contains("crack\n"));
        h.click(R.id.btn_software_installed);
        h.request("user/showSoftware", 2);
    }

    @Test
    public void scrolledSoftwareRowShowsItsOwnHelp() throws Exception {
        JSONObject programs = new JSONObject();
        for (int i = 0; i < 20; i++) {
            programs.put("A" + i, program(11, "", 0, 0).put("aid", "A" + i).put("title", "Prog " + i).put("desc", "Help " + i));
        }
        login(new JSONObject());
        h.server.on("user/showSoftware", packet("user", "showSoftware", new JSONObject().put("ts", 0).put("software", programs)));
        h.click(R.id.img_software);
        rowShows(SW, "Prog 0", "Info");
        h.scroll(SW, 19);
        tap(rowShows(SW, "Prog 19", "Info"), R.id.description);
        assertTrue(dialogText().contains("Help 19"));
    }

    @Test
    public void coolingActionOffersAPaidResetAfterTheConfirm() throws Exception {
        View row = openSoftware(1000, program(11, "crack", 1000, 720));
        assertTrue(texts(row).contains("Cool-down 0:12:00\n"));
        tap(row, R.id.btn_software_i_action);
        assertTrue(dialogText().contains("Reset the cool-down now for 10?"));
        answer(AlertDialog.BUTTON_NEGATIVE);
        tap(row, R.id.btn_software_i_action);
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals("{\"aid\":\"_PASSWORD\"}", sent("software/resetcooldown"));
        assertEquals(1, h.server.count("software/resetcooldown"));
        assertEquals(0, h.server.count("software/action"));
        assertFalse(texts(row).contains("Cool-down"));
    }

    @Test
    public void optionsUpgradeCancelAndSpeedUpRefreshTheList() throws Exception {
        openSoftware(0, program(11, "", 0, 0));
        h.server.on("user/upgrade", software("upgrade", 0, program(11, "", 0, 0).put("upleft", 30).put("uptotal", 60)));
        h.server.on("user/cancelupgrade", software("cancelupgrade", 0, program(11, "", 0, 0)));
        h.server.on("user/instaupgrade", software("instaupgrade", 0, program(12, "", 0, 0)));
        open(SW, "Cracker");
        AlertDialog options = h.dialog();
        assertEquals("Upgrade HC 300\n", dialogText());
        tap(options.getWindow().getDecorView(), R.id.btn_upgrade);
        String data = "{\"type\":\"software\",\"id\":\"7\",\"aid\":\"_PASSWORD\",\"category\":\"crack\"}";
        assertEquals(data, sent("user/upgrade"));
        assertFalse(options.isShowing());
        View row = rowShows(SW, "Cracker", "0:00:30");
        assertEquals(500, ((ProgressBar) row.findViewById(R.id.software_i_finbar)).getProgress());
        assertFalse(texts(row).contains("Upgrade HC"));

        open(SW, "Cracker");
        assertEquals("Upgrade 5 D\n" + h.activity.getString(R.string.btn_cancel_upgrade) + "\n", dialogText());
        tap(options.getWindow().getDecorView(), R.id.btn_cancel_upgrade);
        assertEquals("Cancel Upgrade?", shadowOf(h.dialog()).getTitle().toString());
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals(data, sent("user/cancelupgrade"));
        rowShows(SW, "Cracker", "Upgrade HC 300");

        open(SW, "Cracker");
        tap(options.getWindow().getDecorView(), R.id.btn_upgrade);
        rowShows(SW, "Cracker", "0:00:30");
        open(SW, "Cracker");
        tap(options.getWindow().getDecorView(), R.id.btn_bb_upgrade);
        assertEquals("Speed up Upgrade?", shadowOf(h.dialog()).getTitle().toString());
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals(data, sent("user/instaupgrade"));
        rowShows(SW, "Cracker", "V2.1");
    }

    @Test
    public void rowUpgradeSendsTheItemAndTheFirstCrackerUpgradeMovesTheTutorialOn() throws Exception {
        View row = openSoftware(0, program(11, "0", 0, 0), TUTORIAL);
        AppUtils.setStringPref("tutorial_upgrade_cpu", "1", h.activity);
        assertEquals("Cracker\nV2.0\nUpgrade HC 300\nInfo\n", texts(row));
        h.server.on("user/upgrade", software("upgrade", 0, program(11, "0", 0, 0)).put("playerData", new JSONObject().put("rep", 20)));
        tap(row, R.id.btn_software_i_upgrade);
        assertEquals("{\"type\":\"software\",\"id\":\"7\",\"aid\":\"_PASSWORD\",\"category\":\"crack\"}", sent("user/upgrade"));
        shows(h.activity.getString(R.string.tutorial_missions));
        assertEquals("1", AppUtils.getStringPref("tutorial_upgrade_passcrack", h.activity));
        assertTrue(h.shown(R.id.img_missions));
    }

    @Test
    public void finishedCountdownReloadsAndABadReplyKeepsTheList() throws Exception {
        View row = openSoftware(0, program(11, "", 0, 0).put("upleft", 1).put("uptotal", 4));
        assertTrue(texts(row).contains("0:00:01"));
        assertEquals(750, ((ProgressBar) row.findViewById(R.id.software_i_finbar)).getProgress());
        h.server.on("user/showSoftware", packet("user", "toast", new JSONObject().put("text", "Busy")));
        h.advance(1000);
        h.request("user/showSoftware", 2);
        toast("Busy");
        assertFalse(h.shown(R.id.software_loading));
        assertTrue(row(SW, "Cracker").isShown());
    }

    private static JSONObject file(String path, String type, Object content) throws Exception {
        return new JSONObject().put("p", path).put("s", 3).put("y", type).put("c", content).put("I", "1.2.3.4");
    }

    private static JSONObject listing(JSONObject... entries) throws Exception {
        JSONObject files = new JSONObject();
        for (int i = 0; i < entries.length; i++) {
            files.put("f" + i, entries[i]);
        }
        return packet("user", "showMyFiles", new JSONObject().put("files", files).put("ip", "1.2.3.4"));
    }

    /** Logs in and opens the file manager, the server listing the given files; waits for the folder's row. */
    private void openFiles(String folder, JSONObject... files) throws Exception {
        login(new JSONObject());
        h.server.on("user/showMyFiles", listing(files));
        h.click(R.id.img_files);
        h.request("user/showMyFiles", 1);
        rowShows(FILES, folder, folder);
    }

    /** Opens the file manager at /home and taps the file with the given name. */
    private void openFile(JSONObject file, String name) throws Exception {
        openFiles("home", file);
        open(FILES, "home");
        open(FILES, name);
        details = h.dialog();
    }

    @Test
    public void fileManagerListsFoldersOpensOneAndGoesBack() throws Exception {
        JSONObject secret = file("/home/secret.txt", "txt", "").put("h", 1).put("I", "6.6.6.6");
        JSONObject mine = file("/home/mine.txt", "txt", "").put("a", new JSONObject().put("h", 1));
        openFiles("home", file("/home/notes.txt", "txt", "hi"), file("/home/docs/plan.txt", "txt", ""),
                file("/bin/tool.app", "app", ""), secret, mine);
        assertEquals("home\nbin\n", names(FILES));
        open(FILES, "home");
        assertEquals(".. [/home]\ndocs\nnotes.txt\nmine.txt\n", names(FILES));
        assertTrue(texts(row(FILES, "notes.txt")).startsWith("notes.txt\n3KB\n"));
        open(FILES, "docs");
        assertEquals(".. [/home/docs]\nplan.txt\n", names(FILES));
        open(FILES, ".. [/home/docs]");
        open(FILES, ".. [/home]");
        assertEquals("home\nbin\n", names(FILES));
    }

    @Test
    public void pasteUploadsIntoTheFolderShowsItsProgressAndReloads() throws Exception {
        openFiles("home", file("/home/notes.txt", "txt", "hi"));
        open(FILES, "home");
        h.server.on("fileman/uploadFile", packet("file", "upload", new JSONObject().put("ttd", 400)));
        h.server.on("user/showMyFiles", listing(file("/home/notes.txt", "txt", "hi"), file("/home/copy.txt", "txt", "")));
        tap(row(FILES, ".. [/home]"), R.id.file_list_paste_file);
        assertEquals("{\"dir\":\"/home\",\"source\":\"self\"}", sent("fileman/uploadFile"));
        AlertDialog progress = next(null);
        assertEquals("Transfering: \n", dialogText());
        assertEquals(View.VISIBLE, h.activity.findViewById(R.id.general_progress).getVisibility());
        h.advance(400);
        h.request("user/showMyFiles", 2);
        rowShows(FILES, "copy.txt", "3KB");
        assertFalse(progress.isShowing());
        assertTrue(names(FILES).startsWith(".. [/home]\n"));

        h.server.on("fileman/uploadFile", packet("file", "upload", "not json"));
        tap(row(FILES, ".. [/home]"), R.id.file_list_paste_file);
        toast("Failed to transfer file. tell the developer error code FILE_T_1 !");
    }

    @Test
    public void fileDetailsShowTheFileCopyAndDelete() throws Exception {
        openFile(file("/home/notes.txt", "txt", "hello world"), "notes.txt");
        assertTrue(texts(details.getWindow().getDecorView()).matches("notes.txt\n3KB\n(?s).*\nOrigin:\n1.2.3.4\n.*\nhello world\n"));
        assertFalse(in(R.id.fi_execute).isShown());
        assertFalse(in(R.id.fi_decode).isShown());
        assertFalse(in(R.id.fi_btn_open).isShown());
        tap(R.id.fi_copy_target);
        assertEquals("Source IP: 1.2.3.4", clip());
        tap(R.id.fi_copy_file);
        assertEquals("File Path: /home/notes.txt", clip());
        assertEquals(h.activity.getString(R.string.txt_file_copied_to_clip), ShadowToast.getTextOfLatestToast());
        tap(R.id.fi_copy);
        assertEquals("{\"file\":\"/home/notes.txt\",\"source\":\"self\"}", sent("fileman/setCopy"));

        h.server.on("fileman/delete", packet("file", "delete", new JSONObject().put("ttd", 200)));
        h.server.on("user/showMyFiles", listing(file("/home/other.txt", "txt", "")));
        tap(R.id.fi_delete);
        assertEquals("{\"file\":\"/home/notes.txt\",\"source\":\"self\"}", sent("fileman/delete"));
        AlertDialog progress = next(details);
        assertEquals("Deleting: \n", dialogText());
        h.advance(300);
        h.request("user/showMyFiles", 2);
        rowShows(FILES, "other.txt", "3KB");
        toast("File deleted!");
        assertFalse(details.isShowing());
        assertFalse(progress.isShowing());
        assertNull(row(FILES, "notes.txt"));
    }

    @Test
    public void protectedFileHidesDeleteHtmlRendersAndABadDeleteReplyToasts() throws Exception {
        openFile(file("/home/page.html", "html", 1), "page.html");
        assertFalse(in(R.id.fi_delete).isShown());
        h.server.on("user/showMyFiles", listing(file("/home/page.html", "html", "<b>bold</b> text"), file("/home/odd.txt", "txt", "")));
        h.click(R.id.img_files);
        rowShows(FILES, "odd.txt", "3KB");
        open(FILES, "page.html");
        assertEquals("bold text", ((TextView) in(R.id.fi_content)).getText().toString());
        assertTrue(in(R.id.fi_delete).isShown());
        h.server.on("fileman/delete", packet("file", "delete", "not json"));
        tap(R.id.fi_delete);
        toast("Failed to delete file. tell the developer error code FILE_D_1 !");
    }

    @Test
    public void editSavesAfterTheProgressAndACancelledSaveSendsNothing() throws Exception {
        openFile(file("/home/notes.txt", "txt", "hello"), "notes.txt");
        h.server.on("fileman/setContents", packet("file", "saved", new JSONObject()));
        tap(R.id.fi_rename);
        assertEquals("hello", ((TextView) in(R.id.fi_content_edit)).getText().toString());
        assertFalse(in(R.id.fi_content).isShown());
        ((TextView) in(R.id.fi_content_edit)).setText("hello there");
        tap(R.id.fe_save);
        AlertDialog progress = h.dialog();
        assertEquals("Saving: \n", dialogText());
        h.advance(900);
        assertEquals(0, h.server.count("fileman/setContents"));
        h.advance(200);
        assertEquals("{\"file\":\"/home/notes.txt\",\"content\":\"hello there\",\"source\":\"self\"}", sent("fileman/setContents"));
        h.untilClosed(progress);
        assertFalse(in(R.id.fi_content_edit).isShown());
        assertEquals("hello there", ((TextView) in(R.id.fi_content)).getText().toString());

        tap(R.id.fi_rename);
        tap(R.id.fe_save);
        h.dialog().onBackPressed();
        h.advance(2000);
        Thread.sleep(300);
        h.idle();
        assertEquals(1, h.server.count("fileman/setContents"));
    }

    @Test
    public void executeEchoesTheCommandAndRunsTheProgram() throws Exception {
        openFiles("bin", file("/bin/tool.app", "app", ""));
        open(FILES, "bin");
        open(FILES, "tool.app");
        details = h.dialog();
        assertTrue(in(R.id.fi_execute).isShown());
        assertFalse(in(R.id.fi_content).isShown());
        assertFalse(in(R.id.fi_rename).isShown());
        tap(R.id.fi_execute);
        assertEquals("{\"file\":\"/bin/tool.app\",\"source\":\"self\"}", sent("fileman/executeApp"));
        assertTrue(h.screen().contains("root@localhost:/bin/$ ./tool.app\n"));
        assertFalse(details.isShowing());
        assertEquals("1", AppUtils.getStringPref("tutorial_daily_package", h.activity));
    }

    @Test
    public void decryptSendsThePastedKeyAndCloses() throws Exception {
        openFile(file("/home/vault.enc", "encrypted64", "<i>locked</i>"), "vault.enc");
        assertEquals("locked", ((TextView) in(R.id.fi_content)).getText().toString());
        assertFalse(in(R.id.frame_decrypt).isShown());
        tap(R.id.fi_decode);
        assertTrue(in(R.id.frame_decrypt).isShown());
        AppUtils.copyGeneral("k-1");
        tap(R.id.fi_dec_paste);
        h.server.on("fileman/decrypt", packet("file", "decrypt", new JSONObject()));
        tap(R.id.fi_btn_decrypt);
        assertEquals("{\"file\":\"/home/vault.enc\",\"key\":\"k-1\"}", sent("fileman/decrypt"));
        h.untilClosed(details);
    }

    private void permission(int result) {
        h.activity.onRequestPermissionsResult(501, new String[]{Manifest.permission.CAMERA}, new int[]{result});
        h.idle();
    }

    @Test
    public void scannedKeyDecryptsOnceTheCameraIsAllowed() throws Exception {
        openFile(file("/home/vault.enc", "encrypted64", "locked"), "vault.enc");
        tap(R.id.fi_decode);
        tap(R.id.fi_dec_qr);
        assertEquals(501, shadowOf(h.activity).getLastRequestedPermission().requestCode);
        assertEquals(Manifest.permission.CAMERA, shadowOf(h.activity).getLastRequestedPermission().requestedPermissions[0]);
        ScannerLiveView scanner = (ScannerLiveView) in(R.id.fi_qr_preview);
        assertFalse(scanner.isShown());
        shadowOf(h.activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        permission(PackageManager.PERMISSION_GRANTED);
        assertTrue(scanner.isShown());
        scanner.deliverCode("qr-key");
        h.request("fileman/decrypt", 1);
        assertEquals("qr-key", h.server.lastData("fileman/decrypt").getString("key"));
        assertEquals("qr-key", ((TextView) in(R.id.txt_decryption)).getText().toString());
        assertFalse(scanner.isShown());
    }

    @Test
    public void cameraRulesRationaleRefusalAndASecondTapStop() throws Exception {
        openFile(file("/home/vault.enc", "encrypted64", "locked"), "vault.enc");
        tap(R.id.fi_decode);
        shadowOf(h.activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        tap(R.id.fi_dec_qr);
        assertEquals("Permissions Required", shadowOf(h.dialog()).getTitle().toString());
        assertNull(shadowOf(h.activity).getLastRequestedPermission());
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals(501, shadowOf(h.activity).getLastRequestedPermission().requestCode);
        permission(PackageManager.PERMISSION_DENIED);
        assertEquals(h.activity.getString(R.string.qr_code_permission), ShadowToast.getTextOfLatestToast());
        assertFalse(in(R.id.fi_qr_preview).isShown());

        shadowOf(h.activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        tap(R.id.fi_dec_qr);
        assertTrue(in(R.id.fi_qr_preview).isShown());
        tap(R.id.fi_dec_qr);
        assertFalse(in(R.id.fi_qr_preview).isShown());
        ((ScannerLiveView) in(R.id.fi_qr_preview)).deliverCode("late");
        h.idle();
        assertEquals(0, h.server.count("fileman/decrypt"));
    }

    /** Opens the desktop, the server listing the given files, and taps the icon with the given name. */
    private void desktop(JSONObject files, String icon) throws Exception {
        h.server.on("user/showMyFiles", files);
        int n = h.server.count("user/showMyFiles") + 1;
        h.click(R.id.img_desktop);
        h.request("user/showMyFiles", n);
        rowShows(GRID, "invite.app", "invite.app");
        if (icon != null) {
            open(GRID, icon);
        }
    }

    @Test
    public void desktopShowsTheFilesAndItsAppsOpenTheirScreens() throws Exception {
        login(new JSONObject());
        JSONObject files = listing(file("/home/Desktop/readme.txt", "txt", "hi"), file("/home/Desktop/progs.lnk", "software", ""),
                file("/home/notes.txt", "txt", ""));
        desktop(files, null);
        assertEquals("readme.txt\nprogs.lnk\nGuild.app\nShop.app\nEmail.app\nFile Manager.app\nsettings.app\ninvite.app\n", names(GRID));
        open(GRID, "Shop.app");
        assertTrue(h.shown(R.id.frame_shop));
        assertFalse(h.shown(R.id.frame_desktop));
        h.request("shop/list", 1);
        desktop(files, "Guild.app");
        assertTrue(h.shown(R.id.frame_guild));
        h.request("user/getGuild", 1);
        desktop(files, "Email.app");
        assertTrue(h.shown(R.id.frame_email));
        h.request("mail/inbox", 1);
        desktop(files, "File Manager.app");
        h.request("user/showMyFiles", 4);
        rowShows(FILES, "home", "home");
        desktop(files, "settings.app");
        assertTrue(h.shown(R.id.frame_settings));
        desktop(files, "progs.lnk");
        assertTrue(h.shown(R.id.frame_software));
        h.request("user/showSoftware", 1);
        desktop(files, "readme.txt");
        assertTrue(dialogText().contains("hi\n"));
        h.dialog().dismiss();
        open(GRID, "invite.app");
        Intent chooser = shadowOf(h.activity.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Intent.ACTION_SEND, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        assertTrue(h.shown(R.id.frame_desktop));
    }

    @Test
    public void desktopFoldersOpenAndGoBackToTheDesktop() throws Exception {
        login(new JSONObject());
        desktop(listing(file("/home/Desktop/games/chess.txt", "txt", "")), "games");
        assertEquals("Back\nchess.txt\n", names(GRID));
        open(GRID, "Back");
        assertTrue(names(GRID).startsWith("games\nGuild.app\n"));
    }
}
