package net.pelvania.hackers;

import static net.pelvania.hackers.Harness.packet;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import net.pelvania.hackers.Modules.services.GameClient;
import net.pelvania.hackers.util.AppUtils;
import net.pelvania.hackers.util.UpdateManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/**
 * Connection manager and remote session: stored IPs, whois, connect, the gateway's functions, the
 * logs. A tall screen lays out the manager's lists whole.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class ConnectionTest {
    private Harness h;

    @Before
    public void setUp() throws Exception {
        h = new Harness();
    }

    @After
    public void tearDown() {
        UpdateManager.guildMemberIps = new JSONArray();
        h.close();
    }

    private static JSONObject ip(String ip, String title, int risk) throws Exception {
        return new JSONObject().put("ip", ip).put("title", title).put("risk", risk);
    }

    private static JSONObject log(int id, String ip, int direct) throws Exception {
        return new JSONObject().put("id", id).put("src_ip", ip).put("direct", direct).put("msg", "login " + id).put("ts", 1700000000);
    }

    /** Logs in with these stored IPs (the first-time tutorial steps done) and opens the connection manager. */
    private void manager(JSONObject... entries) throws Exception {
        JSONObject history = new JSONObject();
        for (JSONObject entry : entries) {
            history.put(entry.getString("ip"), entry);
        }
        h.loggedIn(new JSONObject().put("hardware", new JSONObject()).put("name", "Home"), "ip_history", history.toString(),
                "tutorial_add_ip", "1", "tutorial_connect_ip", "1");
        h.click(R.id.img_connection);
    }

    private static JSONObject gateway(String hardware, String... functions) throws Exception {
        return new JSONObject().put("status", 1).put("data", new JSONObject().put("ip", "10.0.0.1").put("name", "admin")
                .put("function", new JSONArray(Arrays.asList(functions))).put("hardware", hardware))
                .put("rep", 77).put("gwMsg", "<b>Welcome</b>").put("guild", "Sharks");
    }

    /** Connects to the stored 10.0.0.1 and waits for the remote session. */
    private void session(String hardware, String... functions) throws Exception {
        manager(ip("10.0.0.1", "Bank", 2));
        click(row(R.id.ip_history, 0), R.id.bounce_add);
        on("connection/connect", gateway(hardware, functions));
        on("connection/disconnect", new JSONObject());
        h.click(R.id.connections_connect);
        waitFor(R.id.frame_con_remote, null);
    }

    private void on(String request, Object data) throws Exception {
        String[] name = request.split("/");
        h.server.on(request, packet(name[0], name[1], data));
    }

    /** The list's row, once laid out; a row below the list's end is scrolled to, as a user does. */
    private View row(int list, final int position) throws Exception {
        final ListView view = (ListView) h.activity.findViewById(list);
        h.until("row " + position, new Callable<Boolean>() {
            public Boolean call() {
                h.advance(10);
                if (view.getChildCount() > 0 && position > view.getLastVisiblePosition()) {
                    view.setSelection(position);
                }
                return view.getChildAt(position - view.getFirstVisiblePosition()) != null;
            }
        });
        return view.getChildAt(position - view.getFirstVisiblePosition());
    }

    private int count(int list) {
        return ((ListView) h.activity.findViewById(list)).getAdapter().getCount();
    }

    /** A view of a row or of a dialog. */
    private static View find(Object root, int id) {
        return root instanceof View ? ((View) root).findViewById(id) : ((AlertDialog) root).findViewById(id);
    }

    private static String text(Object root, int id) {
        return ((TextView) find(root, id)).getText().toString();
    }

    private void click(Object root, int id) {
        find(root, id).performClick();
        h.idle();
    }

    /** Waits until the view shows (with this text, when given). */
    private void waitFor(final int id, final String text) throws Exception {
        h.until("view " + id + " " + text, new Callable<Boolean>() {
            public Boolean call() {
                return h.shown(id) && (text == null || h.text(id).equals(text));
            }
        });
    }

    private void waitCount(final int list, final int n) throws Exception {
        h.until(n + " rows", new Callable<Boolean>() {
            public Boolean call() {
                return h.shown(list) && count(list) == n;
            }
        });
    }

    private void waitToast(final String text) throws Exception {
        h.until(text, new Callable<Boolean>() {
            public Boolean call() {
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    private AlertDialog waitDialog(final int id) throws Exception {
        h.until("the dialog's " + id, new Callable<Boolean>() {
            public Boolean call() {
                return h.dialog() != null && h.dialog().findViewById(id) != null && h.dialog().findViewById(id).isShown();
            }
        });
        return h.dialog();
    }

    private String title() {
        return shadowOf(h.dialog()).getTitle().toString();
    }

    @Test
    public void managerListsStoredIpsAndSearchesPastesBouncesAndRemovesThem() throws Exception {
        manager(ip("10.0.0.1", "Bank", 2).put("lastRep", "40"), ip("10.0.0.2", "Shop", 0));
        View bank = row(R.id.ip_history, 0);
        assertEquals("10.0.0.1", text(bank, R.id.list_ip));
        assertEquals("Bank [40 Rep]", text(bank, R.id.list_target_name));
        assertEquals("Level 2 | Low", text(bank, R.id.list_target_risk));

        h.click(R.id.connections_search);
        AlertDialog prompt = h.dialog();
        h.typeIn(prompt, R.id.app_input_data, "sHO");
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        h.idle();
        assertEquals(1, count(R.id.ip_history));
        assertEquals("Shop", text(row(R.id.ip_history, 0), R.id.list_target_name));

        AppUtils.copyToClipboard("10.9.9.9", "Target");
        h.click(R.id.connections_paste);
        assertEquals("10.9.9.9", h.text(R.id.connection_new_target));

        click(row(R.id.ip_history, 0), R.id.bounce_add);
        assertEquals("10.0.0.2", text(row(R.id.bounce_list, 0), R.id.list_ip));
        assertEquals("Bounce IPs: (1)", h.text(R.id.totalBounceIps));

        row(R.id.ip_history, 0).performLongClick();
        assertEquals("IP deleted", ShadowToast.getTextOfLatestToast());
        assertEquals("{\"10.0.0.1\":" + ip("10.0.0.1", "Bank", 2).put("lastRep", "40") + "}", AppUtils.getStringPref("ip_history", h.activity));
        assertEquals("Bank [40 Rep]", text(row(R.id.ip_history, 0), R.id.list_target_name));
        for (JSONObject request : h.server.received()) {
            assertFalse(request.optString("controller").equals("connection"));
        }
    }

    @Test
    public void whoisShowsTheTargetInTheConsoleAndSavesIt() throws Exception {
        manager();
        on("connection/getIPinfo", ip("10.0.0.7", "Lab", 9).put("result", 1).put("message", "Found").put("coordx", "4.5")
                .put("coordy", "6.7").put("extra", "Owned"));
        h.type(R.id.connection_new_target, "10.0.0.7");
        h.click(R.id.connections_add);
        AlertDialog console = waitDialog(R.id.whois_add_to_list);
        assertEquals("10.0.0.7", h.server.lastData("connection/getIPinfo").getString("ip"));
        assertTrue(text(console, R.id.whois).endsWith("root@localhost:~$ IPINFO -t 10.0.0.7\n.. Sending Request, Please wait ...\n\n"
                + "\n*******************************\nFound\n*******************************\nTarget name: Lab\nLongitude: 4.5"
                + "\nLatitude: 6.7\nRisk: Level 9 | FBI Most wanted, Tracked by everyone\nOwned\n*******************************"));

        click(console, R.id.whois_add_to_list);
        assertFalse(console.isShowing());
        JSONObject saved = new JSONObject(AppUtils.getStringPref("ip_history", h.activity)).getJSONObject("10.0.0.7");
        assertEquals("Lab", saved.getString("title"));
        assertFalse(saved.has("message"));
        assertEquals("Lab", text(row(R.id.ip_history, 0), R.id.list_target_name));
    }

    @Test
    public void connectOpensTheSessionTheTraceCountsDownAndDisconnectReturns() throws Exception {
        manager(ip("10.0.0.1", "Bank", 2), ip("10.0.0.2", "Shop", 0));
        click(row(R.id.ip_history, 1), R.id.bounce_add);
        click(row(R.id.ip_history, 0), R.id.bounce_add);
        on("connection/connect", gateway("{}", "login"));
        h.click(R.id.connections_connect);
        waitFor(R.id.frame_con_remote, null);
        assertEquals("[\"10.0.0.2\",\"10.0.0.1\"]", h.server.lastData("connection/connect").getJSONArray("ips").toString());
        assertFalse(h.shown(R.id.frame_con_man));
        assertEquals("10.0.0.1", h.text(R.id.ct_ip));
        assertEquals("77", h.text(R.id.ct_rep));
        assertEquals("Welcome", h.text(R.id.ct_remote_msg));
        assertEquals("Sharks", h.text(R.id.ct_remote_guild));
        assertEquals(h.activity.getString(R.string.txt_not_being_traced), h.text(R.id.ct_trace));

        h.server.push(packet("connection", "trace", new JSONObject().put("seconds", 30)));
        waitFor(R.id.ct_trace, "0:00:29");
        h.advance(1000);
        assertEquals("0:00:28", h.text(R.id.ct_trace));

        on("connection/disconnect", new JSONObject());
        h.click(R.id.btn_disconnect);
        waitFor(R.id.frame_con_man, null);
        assertEquals(1, h.server.count("connection/disconnect"));
        assertFalse(h.shown(R.id.frame_con_remote));
    }

    @Test
    public void remoteLoginFailsAuthIsSentAndTheCrackerLogsIn() throws Exception {
        session("{}", "login", "auth");
        assertEquals("admin", h.text(R.id.ct_login_name));
        assertEquals("admin", h.text(R.id.ct_auth_name));
        h.click(R.id.ct_login_login);
        h.advance(1000);
        assertEquals(h.activity.getString(R.string.txt_auth_failed), title());

        h.type(R.id.ct_auth_password, "hunter2");
        h.click(R.id.ct_auth_login);
        h.request("connection/auth", 1);
        assertEquals("hunter2", h.server.lastData("connection/auth").getString("pass"));

        h.server.push(packet("connection", "software", new JSONObject().put("p", new JSONObject().put("aid", "_PASSWORD").put("icon", "PASSWORD"))));
        waitCount(R.id.rc_software_list, 1);
        h.server.on("connection/software", packet("progress", "crack", new JSONObject().put("seconds", 20)));
        click(row(R.id.rc_software_list, 0), R.id.software_i_icon);
        waitFor(R.id.general_msg, "Cracking... Estimated: 0:00:22");
        assertEquals("_PASSWORD", h.server.lastData("connection/software").getString("aid"));
        h.advance(100);
        assertEquals(14, h.text(R.id.ct_login_password).length());
        h.advance(20000);
        assertEquals("Password Cracked! Logging in...", ShadowToast.getTextOfLatestToast());
        h.request("connection/getRemoteState", 1);
        assertFalse(h.shown(R.id.ct_frame_login));
        assertEquals(0, count(R.id.rc_software_list));
    }

    @Test
    public void remoteHardwareListsThePartsAndRunsACommand() throws Exception {
        session(new JSONObject().put("a", new JSONObject().put("n", "CPU").put("l", "2").put("funcn", "overclock")).toString(), "hw");
        h.click(R.id.app_hardware);
        View cpu = row(R.id.rt_list, 0);
        assertEquals("CPU", text(cpu, R.id.rth_name));
        assertEquals("120 MHz", text(cpu, R.id.rth_lvl_name));
        assertEquals("overclock", text(cpu, R.id.rth_btn));

        on("connection/runRemoteCommand", new JSONObject().put("message", "CPU overclocked"));
        click(cpu, R.id.rth_btn);
        final AlertDialog terminal = h.dialog();
        h.until("the command's output", new Callable<Boolean>() {
            public Boolean call() {
                return text(terminal, R.id.whois).endsWith("root@gateway:~$ CPU --overclock\nCPU overclocked\n");
            }
        });
        assertEquals("{\"cmd\":\"overclock\",\"fn\":\"CPU\"}", h.server.lastData("connection/runRemoteCommand").toString());
    }

    @Test
    public void remoteFilesListAndAFileShowsItsDetailsUntilDisconnect() throws Exception {
        session("{}", "file");
        on("user/showRemoteFiles", new JSONObject().put("files", new JSONObject()
                .put("1", new JSONObject().put("p", "/notes.txt").put("s", 4).put("I", "10.0.0.1"))
                .put("2", new JSONObject().put("p", "/docs/plan.txt"))));
        h.click(R.id.app_files);
        waitCount(R.id.rt_list, 2);
        assertEquals(1, h.server.count("user/showRemoteFiles"));
        assertEquals("docs", text(row(R.id.rt_list, 0), R.id.file_name));
        row(R.id.rt_list, 1).performClick();
        AlertDialog details = waitDialog(R.id.fi_btn_open);
        assertEquals("notes.txt", text(details, R.id.fi_file_name));
        assertEquals("4KB", text(details, R.id.fi_file_size));
        assertEquals("10.0.0.1", text(details, R.id.fi_file_origin));

        h.click(R.id.btn_disconnect);
        assertFalse(details.isShowing());
    }

    @Test
    public void remoteLogListsEntriesLooksUpAnIpAndDeletesFromTheRowAndTheDialog() throws Exception {
        session("{}", "log");
        on("connection/getRemoteLog", new JSONArray().put(log(5, "10.0.0.5", 1)).put(log(6, "10.0.0.6", 0)));
        h.click(R.id.app_log);
        waitCount(R.id.rt_list, 2);
        View first = row(R.id.rt_list, 0);
        assertEquals("10.0.0.5", text(first, R.id.log_item_ip));
        assertEquals("Direct", text(first, R.id.log_item_contype));
        assertEquals("login 5", text(first, R.id.log_item_msg));

        click(first, R.id.log_item_add);
        h.request("connection/getIPinfo", 1);
        assertEquals("10.0.0.5", h.server.lastData("connection/getIPinfo").getString("ip"));
        assertEquals("Console", title());
        h.dialog().dismiss();

        on("connection/deleteRemoteLog", new JSONArray().put(log(6, "10.0.0.6", 0)));
        click(first, R.id.log_item_del);
        waitCount(R.id.rt_list, 1);
        assertEquals("[5]", h.server.lastData("connection/deleteRemoteLog").getJSONArray("ids").toString());

        row(R.id.rt_list, 0).performClick();
        AlertDialog actions = h.dialog();
        on("connection/deleteRemoteLog", new JSONArray());
        click(actions, R.id.btn_delete);
        assertFalse(actions.isShowing());
        waitCount(R.id.rt_list, 0);
        assertEquals("[6]", h.server.lastData("connection/deleteRemoteLog").getJSONArray("ids").toString());
    }

    @Test
    public void remoteDatabaseSearchesOpensARecordAndSavesItsEdit() throws Exception {
        session("{}", "db");
        on("db/get", new JSONObject().put("r", new JSONObject().put("id", 3).put("owner", 9).put("name", "users")
                .put("data", new JSONObject().put("user", "bob").put("pass", "x"))));
        h.click(R.id.app_db);
        waitCount(R.id.rt_list, 1);
        assertEquals("{\"ip\":\"10.0.0.1\",\"query\":\"\"}", h.server.lastData("db/get").toString());
        click(row(R.id.rt_list, 0), R.id.db_record_open);
        assertTrue(h.shown(R.id.frame_db_save));
        assertEquals("users", h.text(R.id.db_row_name));
        View pass = row(R.id.rt_list, 1);
        assertEquals("pass", text(pass, R.id.db_row_key));
        ((TextView) pass.findViewById(R.id.db_row_val)).setText("y");

        on("db/set", new JSONObject());
        h.click(R.id.btn_save_row);
        h.request("db/get", 2);
        assertEquals("{\"id\":3,\"owner\":9,\"data\":{\"user\":\"bob\",\"pass\":\"y\"}}", h.server.lastData("db/set").toString());
    }

    @Test
    public void databaseRowsScrolledAwayKeepTheirValuesAndOnlyTheDeletedOneHides() throws Exception {
        session("{}", "db");
        JSONObject fields = new JSONObject();
        for (int i = 0; i < 100; i++) {
            fields.put("key" + i, "value" + i);
        }
        on("db/get", new JSONObject().put("r", new JSONObject().put("id", 3).put("owner", 9).put("name", "users")
                .put("data", new JSONObject(fields.toString()))));
        h.click(R.id.app_db);
        waitCount(R.id.rt_list, 1);
        click(row(R.id.rt_list, 0), R.id.db_record_open);
        String deleted = text(row(R.id.rt_list, 0), R.id.db_row_key);
        click(row(R.id.rt_list, 0), R.id.img_delete);
        ListView list = h.scroll(R.id.rt_list, 99);
        for (int i = 0; i < list.getChildCount(); i++) {
            assertEquals(View.VISIBLE, list.getChildAt(i).getVisibility());
        }

        on("db/set", new JSONObject());
        h.click(R.id.btn_save_row);
        h.request("db/set", 1);
        JSONObject saved = h.server.lastData("db/set").getJSONObject("data");
        fields.remove(deleted);
        assertEquals(fields.length(), saved.length());
        for (int i = 0; i < 100; i++) {
            assertEquals(fields.optString("key" + i, null), saved.optString("key" + i, null));
        }
    }

    @Test
    public void ownLogListsEntriesAndDeletesOne() throws Exception {
        manager();
        on("connection/getOwnLog", new JSONArray().put(log(1, "10.0.0.8", 1)).put(log(2, "10.0.0.9", 0)));
        h.click(R.id.connection_firewall);
        waitCount(R.id.log_list, 2);
        assertEquals(1, h.server.count("connection/getOwnLog"));
        assertEquals("10.0.0.8", text(row(R.id.log_list, 0), R.id.log_item_ip));

        on("connection/deleteLog", new JSONArray().put(log(2, "10.0.0.9", 0)));
        click(row(R.id.log_list, 0), R.id.log_item_del);
        waitCount(R.id.log_list, 1);
        assertEquals("[1]", h.server.lastData("connection/deleteLog").getJSONArray("ids").toString());
        assertEquals("10.0.0.9", text(row(R.id.log_list, 0), R.id.log_item_ip));
        h.click(R.id.btn_close2);
        assertFalse(h.shown(R.id.layout_log_list));
    }

    @Test
    public void bounceListKeepsTheTargetLastAndCountsItsIps() throws Exception {
        manager(ip("10.0.0.1", "A", 0), ip("10.0.0.2", "B", 0), ip("10.0.0.3", "C", 0));
        for (int i = 0; i < 3; i++) {
            click(row(R.id.ip_history, i), R.id.bounce_add);
        }
        assertEquals("Bounce IPs: (3)", h.text(R.id.totalBounceIps));
        assertEquals(View.VISIBLE, row(R.id.bounce_list, 1).findViewById(R.id.bounce_target).getVisibility());
        assertEquals(View.GONE, row(R.id.bounce_list, 2).findViewById(R.id.bounce_target).getVisibility());

        click(row(R.id.bounce_list, 0), R.id.bounce_target);
        assertEquals("Target Assigned!", ShadowToast.getTextOfLatestToast());
        assertEquals("10.0.0.1", text(row(R.id.bounce_list, 2), R.id.list_ip));
        click(row(R.id.bounce_list, 0), R.id.bounce_delete);
        assertEquals("Bounce IPs: (2)", h.text(R.id.totalBounceIps));
        click(row(R.id.ip_history, 2), R.id.bounce_add);
        assertEquals("10.0.0.1", text(row(R.id.bounce_list, 0), R.id.list_ip));
        assertEquals("10.0.0.3", text(row(R.id.bounce_list, 1), R.id.list_ip));
    }

    @Test
    public void storedIpRowsMarkGuildAndHackedIpsAndCopyTheIp() throws Exception {
        UpdateManager.guildMemberIps = new JSONArray().put("10.0.0.1");
        long now = AppUtils.nowSeconds();
        manager(ip("10.0.0.1", "Guild", 0).put("lastRep", "9"), ip("10.0.0.2", "Hacked", 0).put("lastHack", now - 60).put("lastRep", "0"),
                ip("10.0.0.3", "Old", 1).put("lastHack", now - 7200));
        View guild = row(R.id.ip_history, 0);
        assertEquals("10.0.0.1 " + h.activity.getString(R.string.info_guild_member), text(guild, R.id.list_ip));
        assertEquals(AppUtils.getColor(R.color.colorTextError), ((TextView) guild.findViewById(R.id.list_ip)).getCurrentTextColor());
        assertEquals("Guild", text(guild, R.id.list_target_name));
        assertEquals("10.0.0.2 " + h.activity.getString(R.string.info_hacked_already), text(row(R.id.ip_history, 1), R.id.list_ip));
        assertEquals("Hacked", text(row(R.id.ip_history, 1), R.id.list_target_name));
        View old = row(R.id.ip_history, 2);
        assertEquals("10.0.0.3", text(old, R.id.list_ip));
        assertEquals("Level 1 | Very Low", text(old, R.id.list_target_risk));

        click(old, R.id.list_target_risk);
        assertEquals("10.0.0.3", AppUtils.getClipboardText());
        assertEquals(h.activity.getString(R.string.txt_copied_to_clip), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void connectNeedsABounceListAndAFailureDropsTheLostIps() throws Exception {
        manager(ip("10.0.0.1", "A", 0), ip("10.0.0.2", "B", 0));
        h.click(R.id.connections_connect);
        assertEquals("No IP adresses", title());
        assertEquals(0, h.server.count("connection/connect"));

        click(row(R.id.ip_history, 0), R.id.bounce_add);
        click(row(R.id.ip_history, 1), R.id.bounce_add);
        on("connection/connect", new JSONObject().put("status", 0).put("lostIps", new JSONArray().put("10.0.0.1")).put("msg", "Node down"));
        h.click(R.id.connections_connect);
        h.until("the failure", new Callable<Boolean>() {
            public Boolean call() {
                return title().equals("Connection failed!");
            }
        });
        assertEquals("Node down", shadowOf(h.dialog()).getMessage().toString());
        assertEquals(1, count(R.id.bounce_list));
        assertEquals("10.0.0.2", text(row(R.id.bounce_list, 0), R.id.list_ip));
        assertEquals(1, count(R.id.ip_history));
        assertFalse(AppUtils.getStringPref("ip_history", h.activity).contains("10.0.0.1"));
        assertFalse(h.shown(R.id.frame_con_remote));
    }

    @Test
    public void whoisWithoutAResultOffersNoSaveACorruptStoreIsClearedAndTheFirstSaveMovesTheTutorial() throws Exception {
        manager();
        on("connection/getIPinfo", new JSONObject().put("result", 0).put("message", "Unknown host"));
        h.type(R.id.connection_new_target, "10.0.0.7");
        h.click(R.id.connections_add);
        final AlertDialog console = h.dialog();
        h.until("the answer", new Callable<Boolean>() {
            public Boolean call() {
                return text(console, R.id.whois).endsWith("Unknown host\n*******************************\n");
            }
        });
        assertFalse(console.findViewById(R.id.whois_add_to_list).isShown());

        on("connection/getIPinfo", null);
        h.click(R.id.connections_add);
        final AlertDialog empty = h.dialog();
        h.until("the empty answer", new Callable<Boolean>() {
            public Boolean call() {
                return text(empty, R.id.whois).endsWith("*******************************\n\n*******************************\n");
            }
        });

        on("connection/getIPinfo", ip("10.0.0.7", "Lab", 0).put("result", 1));
        h.click(R.id.connections_add);
        AppUtils.setStringPref("ip_history", "{broken", h.activity);
        click(waitDialog(R.id.whois_add_to_list), R.id.whois_add_to_list);
        assertEquals("IPs database corrupted. Database has been truncated!", ShadowToast.getTextOfLatestToast());
        assertEquals("", AppUtils.getStringPref("ip_history", h.activity));

        AppUtils.setStringPref("tutorial_add_ip", "", h.activity);
        h.click(R.id.connections_add);
        click(waitDialog(R.id.whois_add_to_list), R.id.whois_add_to_list);
        assertEquals("1", AppUtils.getStringPref("tutorial_add_ip", h.activity));
        assertTrue(AppUtils.getStringPref("ip_history", h.activity).contains("Lab"));
        assertFalse(h.shown(R.id.frame_connection));
    }

    @Test
    public void aConnectWithoutGatewayDataDisconnectsAndAGatewayShowsOnlyItsFunctions() throws Exception {
        manager(ip("10.0.0.1", "Bank", 2));
        click(row(R.id.ip_history, 0), R.id.bounce_add);
        on("connection/connect", new JSONObject().put("status", 1));
        on("connection/disconnect", new JSONObject());
        h.click(R.id.connections_connect);
        waitToast(h.activity.getString(R.string.txt_tunnel_broke_reconn_hour));
        h.request("connection/disconnect", 1);
        assertTrue(h.shown(R.id.frame_con_man));
        assertFalse(h.shown(R.id.frame_con_remote));

        on("connection/connect", gateway("{}", "file", "db", "log", "menu"));
        h.click(R.id.connections_connect);
        waitFor(R.id.frame_con_remote, null);
        for (int id : new int[]{R.id.app_files, R.id.app_db, R.id.app_log, R.id.ct_frame_menu}) {
            assertTrue(h.shown(id));
        }
        for (int id : new int[]{R.id.ct_frame_login, R.id.ct_frame_auth, R.id.app_hardware, R.id.rt_list}) {
            assertFalse(h.shown(id));
        }
    }

    @Test
    public void traceWarnsInItsLastTenSecondsAndTheFirstDisconnectMovesTheTutorial() throws Exception {
        session("{}", "login");
        h.server.push(packet("connection", "trace", new JSONObject().put("seconds", 12)));
        waitFor(R.id.ct_trace, "0:00:11");
        assertEquals("", h.text(R.id.general_msg));
        h.advance(1000);
        assertEquals("0:00:10", h.text(R.id.ct_trace));
        assertEquals(h.activity.getString(R.string.txt_u_r_almost_traced_down), h.text(R.id.general_msg));

        AppUtils.setStringPref("tutorial_connect_ip", "", h.activity);
        h.click(R.id.btn_disconnect);
        h.request("connection/disconnect", 1);
        assertEquals("1", AppUtils.getStringPref("tutorial_connect_ip", h.activity));
        assertFalse(h.shown(R.id.frame_connection));
    }

    @Test
    public void crackerIgnoresASecondTapOtherSoftwareSendsItsIdAndDisconnectCancelsTheCrack() throws Exception {
        session("{}", "login");
        h.server.push(packet("connection", "software", new JSONObject()
                .put("p", new JSONObject().put("aid", "_PASSWORD").put("icon", "PASSWORD"))
                .put("t", new JSONObject().put("aid", "TRACE").put("icon", "TRACE"))));
        waitCount(R.id.rc_software_list, 2);
        h.server.on("connection/software", packet("progress", "crack", new JSONObject().put("seconds", 30)));
        View crack = row(R.id.rc_software_list, 0);
        click(crack, R.id.software_i_icon);
        waitFor(R.id.general_msg, "Cracking... Estimated: 0:00:33");
        click(crack, R.id.software_i_icon);
        click(row(R.id.rc_software_list, 1), R.id.software_i_icon);
        h.request("connection/software", 2);
        assertEquals("TRACE", h.server.lastData("connection/software").getString("aid"));

        h.click(R.id.btn_disconnect);
        h.request("connection/disconnect", 1);
        h.advance(100);
        String password = h.text(R.id.ct_login_password);
        h.advance(31000);
        assertEquals(password, h.text(R.id.ct_login_password));
        assertEquals(2, h.server.count("connection/software"));
        assertEquals(0, h.server.count("connection/getRemoteState"));
    }

    @Test
    public void crackerRefusedByTheServerCanBeTappedAgain() throws Exception {
        session("{}", "login");
        h.server.push(packet("connection", "software", new JSONObject()
                .put("p", new JSONObject().put("aid", "_PASSWORD").put("icon", "PASSWORD"))));
        waitCount(R.id.rc_software_list, 1);
        h.server.on("connection/software", packet("error", "crack", "No access"));
        click(row(R.id.rc_software_list, 0), R.id.software_i_icon);
        h.request("connection/software", 1);
        h.until("the refusal", new Callable<Boolean>() {
            public Boolean call() {
                return GameClient.pendingResponses.isEmpty();
            }
        });
        click(row(R.id.rc_software_list, 0), R.id.software_i_icon);
        h.request("connection/software", 2);
    }

    @Test
    public void remoteDataThatDoesNotParseShowsItsToast() throws Exception {
        session("not json", "hw", "log", "db");
        h.click(R.id.app_hardware);
        assertEquals(h.activity.getString(R.string.txt_data_corrupted), ShadowToast.getTextOfLatestToast());
        assertFalse(h.shown(R.id.rt_list));

        on("connection/getRemoteLog", "oops");
        h.click(R.id.app_log);
        waitToast(h.activity.getString(R.string.txt_log_corrupted));
        waitCount(R.id.rt_list, 0);

        on("db/get", "oops");
        h.click(R.id.app_db);
        waitToast(h.activity.getString(R.string.txt_db_connection_failed));
    }

    @Test
    public void hardwareRowsNameUnknownLevelsAndOfferOnlyGivenCommands() throws Exception {
        session(new JSONObject().put("a", new JSONObject().put("n", "NET").put("l", "7"))
                .put("b", new JSONObject().put("n", "GPU").put("l", "3").put("funcn", "")).toString(), "hw");
        h.click(R.id.app_hardware);
        assertEquals("1 mbps", text(row(R.id.rt_list, 0), R.id.rth_lvl_name));
        assertEquals(View.GONE, row(R.id.rt_list, 0).findViewById(R.id.rth_btn).getVisibility());
        assertEquals("Level 3", text(row(R.id.rt_list, 1), R.id.rth_lvl_name));
    }

    @Test
    public void databaseDoneKeySearchesADeletedFieldIsNotSavedAndBackReturnsToTheRecords() throws Exception {
        session("{}", "db");
        h.server.on("db/get"); // the opening search stays unanswered: a late reply to it would swap the opened record back
        h.click(R.id.app_db);
        h.request("db/get", 1);
        on("db/get", new JSONObject().put("r", new JSONObject().put("id", 3).put("owner", 9).put("name", "users")
                .put("data", new JSONObject().put("user", "bob").put("pass", "x"))));
        h.type(R.id.db_query, "bob");
        ((TextView) h.activity.findViewById(R.id.db_query)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        h.request("db/get", 2);
        assertEquals("bob", h.server.lastData("db/get").getString("query"));

        waitCount(R.id.rt_list, 1);
        click(row(R.id.rt_list, 0), R.id.db_record_open);
        View pass = row(R.id.rt_list, 1);
        click(pass, R.id.img_delete);
        assertEquals(View.GONE, pass.getVisibility());
        on("db/set", new JSONObject());
        h.click(R.id.btn_save_row);
        h.request("db/set", 1);
        assertEquals("{\"user\":\"bob\"}", h.server.lastData("db/set").getJSONObject("data").toString());

        h.click(R.id.btn_db_back);
        assertFalse(h.shown(R.id.frame_db_save));
        assertEquals("users", text(row(R.id.rt_list, 0), R.id.db_record_name));
    }

    @Test
    public void logRowsShowTypeAndTimeCopyTheIpAndLeadToWhois() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        try {
            manager();
            on("connection/getOwnLog", new JSONArray().put(log(1, "10.0.0.8", 0)));
            h.click(R.id.connection_firewall);
            waitCount(R.id.log_list, 1);
            View entry = row(R.id.log_list, 0);
            assertEquals("Bounce", text(entry, R.id.log_item_contype));
            assertEquals("14/11 10:13 PM", text(entry, R.id.log_item_time));
            click(entry, R.id.log_item_ip);
            assertEquals("10.0.0.8", AppUtils.getClipboardText());
            click(entry, R.id.log_item_add);
            h.request("connection/getIPinfo", 1);
            assertEquals("10.0.0.8", h.server.lastData("connection/getIPinfo").getString("ip"));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void remoteLogDialogLooksUpTheEntrysIp() throws Exception {
        session("{}", "log");
        on("connection/getRemoteLog", new JSONArray().put(log(5, "10.0.0.5", 1)));
        h.click(R.id.app_log);
        waitCount(R.id.rt_list, 1);
        row(R.id.rt_list, 0).performClick();
        AlertDialog actions = h.dialog();
        click(actions, R.id.btn_add_to_ip);
        assertFalse(actions.isShowing());
        h.request("connection/getIPinfo", 1);
        assertEquals("10.0.0.5", h.server.lastData("connection/getIPinfo").getString("ip"));
        assertEquals("Console", title());
    }
}
