package net.pelvania.hackers;

import static net.pelvania.hackers.Harness.packet;
import static net.pelvania.hackers.Harness.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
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

/** The guild: loading it, members and requests, creating one, search, rent, join, business, protection. */
@RunWith(RobolectricTestRunner.class)
public class GuildTest {
    private Harness h;

    @Before
    public void setUp() throws Exception {
        h = new Harness();
    }

    @After
    public void tearDown() {
        h.close();
    }

    private static JSONObject guild() throws Exception {
        long now = AppUtils.nowSeconds();
        JSONObject members = new JSONObject()
                .put("11", new JSONObject().put("id", 11).put("user", "morpheus").put("rep", 900).put("ll", 1500000000L)
                        .put("hc", 300))
                .put("12", new JSONObject().put("id", 12).put("user", "trinity").put("rep", 700));
        JSONArray requests = new JSONArray()
                .put(new JSONObject().put("id", 21).put("user", "mouse").put("rep", 500).put("ll", now))
                .put(new JSONObject().put("id", 22).put("user", "cypher").put("rep", 10).put("ll", now));
        return new JSONObject().put("id", 77).put("name", "Zion").put("pre", "ZN").put("slogan", "Free minds")
                .put("dcip", "10.9.9.9").put("hot_coins", 5000).put("maxa", 1000).put("tota", 300).put("leader", "11")
                .put("members", members).put("req", requests).put("ips", new JSONArray().put("1.1.1.1").put("2.2.2.2").put("3.3.3.3"))
                .put("lprice", 25000).put("lamount", 30).put("lenabled", 1).put("sldan", 250).put("rented_bw", 40)
                .put("lclients", new JSONArray().put(new JSONObject().put("pre", "AB").put("mbs", 5).put("till", now + 3600)));
    }

    private static JSONObject searchResult(int id, int totu, int lprice) throws Exception {
        return packet("guild", "data", new JSONObject().put("maxa", 1000).put("tota", 300).put("totu", totu)
                .put("leader", "morpheus").put("name", "Zion").put("pre", "ZN").put("id", id).put("lprice", lprice)
                .put("maxan", 500).put("sldan", 120));
    }

    /** Logs in, then taps the menu's guild item. */
    private void openGuild(JSONObject reply) throws Exception {
        h.server.on("user/getGuild", reply);
        h.loggedIn(new JSONObject().put("hardware", new JSONObject()));
        h.click(R.id.btn_extra_menu);
        h.click(R.id.tmenu_guild);
        h.request("user/getGuild", 1);
        waitFor(h.activity.findViewById(R.id.frame_loading), false);
    }

    private void openNoGuild() throws Exception {
        openGuild(packet("user", "no", new JSONObject().put("price", 1500)));
    }

    private void waitFor(final View view, final boolean shown) throws Exception {
        h.until("a view", new Callable<Boolean>() {
            public Boolean call() {
                return view.isShown() == shown;
            }
        });
    }

    private static View row(ListView view, int position) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1000, 2000);
        return view.getChildAt(position);
    }

    /** Answers Yes on the confirm shown last. */
    private void yes() {
        h.dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        h.idle();
    }

    /** Moves the slider as a drag does and lets it go. */
    private static void drag(SeekBar bar, int progress) {
        bar.setProgress(progress);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
    }

    @Test
    public void guildScreenShowsTheGuildAndCopiesItsIp() throws Exception {
        openGuild(packet("user", "ok", guild()));
        assertFalse(h.shown(R.id.guilds_myguilds_no_guild));
        assertEquals("Zion [ZN]", h.text(R.id.mg_guild_name));
        assertEquals("2 members", h.text(R.id.mg_guild_member_count));
        assertEquals("Requests (2)", h.text(R.id.btn_guild_requests));
        assertEquals("100mbps", h.text(R.id.mg_guild_ddosmit));
        assertEquals("5000 HC", h.text(R.id.guild_hc));
        View bar = h.activity.findViewById(R.id.mg_guild_bandwidth);
        assertEquals(300, ((android.widget.ProgressBar) bar).getProgress());
        assertEquals(AppUtils.getColor(R.color.pBackGreen), ((ColorDrawable) bar.getBackground()).getColor());

        h.click(R.id.mg_guild_ip);
        assertEquals("10.9.9.9", AppUtils.getClipboardText());
        assertEquals(h.activity.getString(R.string.txt_copied_to_clip), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void guildWithoutRequestsShowsAllItsFields() throws Exception {
        JSONObject guild = guild();
        guild.remove("req");
        openGuild(packet("user", "ok", guild));
        assertEquals("Requests (0)", h.text(R.id.btn_guild_requests));
        assertEquals("5000 HC", h.text(R.id.guild_hc));
    }

    @Test
    public void noGuildOffersCreationAtItsPriceKeepsARefusedFormAndAFailedLoadAlerts() throws Exception {
        openNoGuild();
        assertTrue(h.shown(R.id.guilds_myguilds_no_guild));
        assertFalse(h.shown(R.id.guilds_my_guild));
        assertEquals("Create a guild 1500 D", h.text(R.id.btn_guild_create_guild));
        h.server.on("user/createGuild", packet("user", "toast", new JSONObject().put("text", "Name taken")));
        h.click(R.id.btn_guild_create_guild);
        AlertDialog form = h.dialog();
        form.findViewById(R.id.btn_create_guild).performClick();
        yes();
        h.until("the refusal", new Callable<Boolean>() {
            public Boolean call() {
                return "Name taken".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        assertTrue(form.isShowing());
        assertEquals(1, h.server.count("user/getGuild"));

        form.dismiss();
        h.server.on("user/getGuild", packet("user", "fail", new JSONObject()));
        h.click(R.id.btn_extra_menu);
        h.click(R.id.tmenu_guild);
        h.until("the alert", new Callable<Boolean>() {
            public Boolean call() {
                return h.dialog() != null;
            }
        });
        assertEquals(h.activity.getString(R.string.txt_load_guild), shadowOf(h.dialog()).getTitle().toString());
        assertEquals(h.activity.getString(R.string.txt_guild_load_error), h.message());
        assertFalse(h.shown(R.id.guilds_my_guild));
        assertFalse(h.shown(R.id.guilds_myguilds_no_guild));
    }

    @Test
    public void memberCardRemovesTheMemberAndARequestIsAccepted() throws Exception {
        h.server.on("guild/deletemember", packet("guild", "deletemember", new JSONObject()));
        openGuild(packet("user", "ok", guild()));
        row((ListView) h.activity.findViewById(R.id.gm_lv_members), 0).performClick();
        AlertDialog card = h.dialog();
        SimpleDateFormat format = new SimpleDateFormat("dd-MM-yyyy hh:mma", Locale.US);
        assertEquals("morpheus", text(card, R.id.gdm_user));
        assertEquals("900", text(card, R.id.gdm_rep));
        assertEquals(format.format(new Date(1500000000000L)), text(card, R.id.gdm_last_login));
        assertEquals("300", text(card, R.id.gdm_hackcoins));
        card.findViewById(R.id.btn_remove).performClick();
        h.request("guild/deletemember", 1);
        assertEquals(11, h.server.lastData("guild/deletemember").getInt("id"));
        h.untilClosed(card);
        h.request("user/getGuild", 2);
        waitFor(h.activity.findViewById(R.id.frame_loading), false);

        h.click(R.id.btn_guild_requests);
        row((ListView) h.dialog().findViewById(R.id.listView), 0).performClick();
        AlertDialog request = h.dialog();
        assertEquals("mouse", text(request, R.id.gdm_user));
        assertEquals("500", text(request, R.id.gdm_rep));
        request.findViewById(R.id.btn_accept).performClick();
        assertFalse(request.isShowing());
        h.request("guild/accept", 1);
        assertEquals(21, h.server.lastData("guild/accept").getInt("id"));
    }

    @Test
    public void requestsAreColouredByReputationAndRejected() throws Exception {
        openGuild(packet("user", "ok", guild()));
        h.click(R.id.btn_guild_requests);
        ListView requests = (ListView) h.dialog().findViewById(R.id.listView);
        assertEquals(AppUtils.getColor(R.color.colorValueText), ((TextView) row(requests, 0).findViewById(R.id.user)).getCurrentTextColor());
        View low = row(requests, 1);
        assertEquals(AppUtils.getColor(R.color.colorTextWarning), ((TextView) low.findViewById(R.id.user)).getCurrentTextColor());
        low.performClick();
        AlertDialog request = h.dialog();
        request.findViewById(R.id.btn_reject).performClick();
        assertFalse(request.isShowing());
        h.request("guild/reject", 1);
        assertEquals(22, h.server.lastData("guild/reject").getInt("id"));
        assertEquals(1, h.server.count("user/getGuild"));
    }

    @Test
    public void createGuildAfterTheConfirmReloadsTheGuild() throws Exception {
        openNoGuild();
        h.server.on("user/createGuild", packet("user", "ok", new JSONObject()));
        h.server.on("user/getGuild", packet("user", "ok", guild()));
        h.click(R.id.btn_guild_create_guild);
        AlertDialog form = h.dialog();
        assertEquals("1500 D", text(form, R.id.cm_list_price));
        assertEquals("Create 1500 D", text(form, R.id.btn_create_guild));
        h.typeIn(form, R.id.nm_title, "Zion");
        h.typeIn(form, R.id.nm_prefix, "ZN");
        h.typeIn(form, R.id.nm_slogan, "Free minds");
        form.findViewById(R.id.btn_create_guild).performClick();
        assertEquals("Create a guild", shadowOf(h.dialog()).getTitle().toString());
        assertEquals("Are you sure you want to create this guild?\nIt will cost you 1500 D", h.message());
        assertEquals(0, h.server.count("user/createGuild"));
        yes();
        h.request("user/createGuild", 1);
        assertEquals("{\"guild_name\":\"Zion\",\"guild_prefix\":\"ZN\",\"guild_slogan\":\"Free minds\"}",
                h.server.lastData("user/createGuild").toString());
        h.untilClosed(form);
        waitFor(h.activity.findViewById(R.id.guilds_my_guild), true);
    }

    @Test
    public void searchShowsAGuildRentsBandwidthAndAsksToJoin() throws Exception {
        openNoGuild();
        h.server.on("guild/search", searchResult(77, 8, 30));
        h.click(R.id.guild_search_guilds);
        AlertDialog search = h.dialog();
        h.typeIn(search, R.id.txt_guild_search, "ZN");
        search.findViewById(R.id.btn_guild_search).performClick();
        h.request("guild/search", 1);
        assertEquals("ZN", h.server.lastData("guild/search").getString("term"));
        waitFor(search.findViewById(R.id.frame_search_result), true);
        assertEquals("Zion [ZN]", text(search, R.id.tg_name));
        assertEquals("8", text(search, R.id.tg_member_count));
        assertEquals("100", text(search, R.id.tg_min_rep));
        assertEquals("38 Mbps", text(search, R.id.gs_avail_band));

        SeekBar slider = (SeekBar) search.findViewById(R.id.gs_percentage_slider);
        assertEquals(32, slider.getMax());
        slider.setProgress(4);
        assertEquals("Rent 5 MB", text(search, R.id.gs_buy_mb));
        assertEquals("150 HC", text(search, R.id.gs_bw_total_price));
        search.findViewById(R.id.btn_gs_rent).performClick();
        assertEquals(h.activity.getString(R.string.msg_rent_bandwith_terms), h.message());
        yes();
        h.request("guild/rent", 1);
        assertEquals("{\"id\":77,\"amount\":5}", h.server.lastData("guild/rent").toString());
        assertFalse(search.findViewById(R.id.btn_gs_rent).isShown());

        search.findViewById(R.id.gs_request_join).performClick();
        assertEquals(h.activity.getString(R.string.txt_how_to_leave), h.message());
        yes();
        h.request("guild/request", 1);
        assertEquals(77, h.server.lastData("guild/request").getInt("id"));
        assertFalse(search.findViewById(R.id.gs_request_join).isShown());
    }

    @Test
    public void searchSkipsABadReplyCapsRentByBandwidthAndHidesJoinForLowReputation() throws Exception {
        openNoGuild();
        h.server.on("guild/search", packet("guild", "data", new JSONObject().put("name", "Zion")));
        h.click(R.id.guild_search_guilds);
        AlertDialog search = h.dialog();
        search.findViewById(R.id.btn_guild_search).performClick();
        h.request("guild/search", 1);
        assertEquals("", h.server.lastData("guild/search").getString("term"));
        waitFor(search.findViewById(R.id.frame_search_loading), false);
        assertFalse(search.findViewById(R.id.frame_search_result).isShown());

        h.server.on("guild/search", searchResult(78, 1, 10));
        search.findViewById(R.id.btn_guild_search).performClick();
        waitFor(search.findViewById(R.id.frame_search_result), true);
        assertEquals("800", text(search, R.id.tg_min_rep));
        assertEquals(37, ((SeekBar) search.findViewById(R.id.gs_percentage_slider)).getMax());
        assertTrue(search.findViewById(R.id.gs_frame_rent).isShown());
        assertFalse(search.findViewById(R.id.gs_request_join).isShown());
    }

    @Test
    public void searchingOnesOwnGuildOffersNeitherRentNorJoin() throws Exception {
        openGuild(packet("user", "ok", guild()));
        h.server.on("guild/search", searchResult(77, 8, 30));
        h.click(R.id.guild_search_guilds2);
        AlertDialog search = h.dialog();
        search.findViewById(R.id.btn_guild_search).performClick();
        waitFor(search.findViewById(R.id.frame_search_result), true);
        assertFalse(search.findViewById(R.id.gs_frame_rent).isShown());
        assertFalse(search.findViewById(R.id.gs_request_join).isShown());
    }

    @Test
    public void businessSettingsAreSentAndCashIsAdded() throws Exception {
        openGuild(packet("user", "ok", guild()));
        h.click(R.id.guild_business);
        AlertDialog business = h.dialog();
        assertEquals("5000 HC", text(business, R.id.gb_bank));
        assertEquals("25 Mbps", text(business, R.id.gb_sold_bw));
        assertEquals("Price: 25000 HC per MB", text(business, R.id.gb_sell_price));
        assertEquals("Sell 30 percent of the bandwidth", text(business, R.id.gb_sell_mb));
        View client = row((ListView) business.findViewById(R.id.lv_clients), 0);
        assertEquals("AB", text(client, R.id.db_bw_guild));

        business.findViewById(R.id.gb_switch_sales).performClick();
        h.request("guild/sales", 1);
        assertEquals(0, h.server.lastData("guild/sales").getInt("enabled"));
        drag((SeekBar) business.findViewById(R.id.gb_sell_price_slider), 6000);
        assertEquals("Price: 26000 HC per MB", text(business, R.id.gb_sell_price));
        drag((SeekBar) business.findViewById(R.id.gb_percentage_slider), 15);
        h.advance(1000);
        h.request("guild/setprice", 1);
        h.request("guild/setsellbandwidth", 1);
        assertEquals(26000, h.server.lastData("guild/setprice").getInt("price"));
        assertEquals(25, h.server.lastData("guild/setsellbandwidth").getInt("percentage"));

        business.findViewById(R.id.gb_add_hc).performClick();
        AlertDialog cash = h.dialog();
        SeekBar amount = (SeekBar) cash.findViewById(R.id.gac_switch_adder);
        assertEquals(5000, amount.getMax());
        amount.setProgress(1200);
        assertEquals("Add 1200 HC", text(cash, R.id.gb_add_hc));
        cash.findViewById(R.id.btn_gb_add_hc).performClick();
        assertEquals("Move 1200 HC from your account to the guild bank?", h.message());
        yes();
        h.request("guild/addhc", 1);
        assertEquals(1200, h.server.lastData("guild/addhc").getInt("hc"));
    }

    @Test
    public void businessClampsStoredValuesSendsNothingOnOpenAndOnePriceASecond() throws Exception {
        openGuild(packet("user", "ok", guild().put("lprice", 0).put("lamount", 70).put("lenabled", 0).put("hot_coins", 0)));
        h.click(R.id.guild_business);
        AlertDialog business = h.dialog();
        SeekBar price = (SeekBar) business.findViewById(R.id.gb_sell_price_slider);
        assertEquals(0, price.getProgress());
        assertEquals(40, ((SeekBar) business.findViewById(R.id.gb_percentage_slider)).getProgress());
        assertEquals("Sell 50 percent of the bandwidth", text(business, R.id.gb_sell_mb));
        assertFalse(((CompoundButton) business.findViewById(R.id.gb_switch_sales)).isChecked());
        drag(price, 100);
        h.advance(500);
        drag(price, 300);
        h.advance(1000);
        h.request("guild/setprice", 1);
        assertEquals(20300, h.server.lastData("guild/setprice").getInt("price"));

        business.findViewById(R.id.gb_add_hc).performClick();
        AlertDialog cash = h.dialog();
        assertEquals(0, ((SeekBar) cash.findViewById(R.id.gac_switch_adder)).getMax());
        cash.findViewById(R.id.btn_gb_add_hc).performClick();
        yes();
        h.request("guild/addhc", 1);
        assertEquals(0, h.server.lastData("guild/addhc").getInt("hc"));
        assertEquals(1, h.server.count("guild/setprice"));
        assertEquals(0, h.server.count("guild/sales") + h.server.count("guild/setsellbandwidth"));
    }

    @Test
    public void protectionListsSellersAndRentSearchesTheSeller() throws Exception {
        h.server.on("guild/sellers", packet("guild", "sellers",
                new JSONArray().put(new JSONObject().put("a", "ZN").put("b", "Zion").put("c", 250).put("d", 30))));
        openGuild(packet("user", "ok", guild()));
        h.click(R.id.guild_buy_protection);
        final AlertDialog protection = h.dialog();
        assertEquals("5000 HC", text(protection, R.id.gb_bank));
        assertEquals("40 Mbps", text(protection, R.id.gb_rented_bw));
        h.until("the sellers", new Callable<Boolean>() {
            public Boolean call() {
                return ((ListView) protection.findViewById(R.id.lv_sellers)).getAdapter().getCount() == 1;
            }
        });
        View seller = row((ListView) protection.findViewById(R.id.lv_sellers), 0);
        assertEquals("30 HC per MB", text(seller, R.id.db_bw_price));
        assertEquals("25 MB", text(seller, R.id.db_bw_avail));
        seller.findViewById(R.id.btn_bw_rent).performClick();
        h.request("guild/search", 1);
        assertEquals("ZN", h.server.lastData("guild/search").getString("term"));
        assertEquals("ZN", text(h.dialog(), R.id.txt_guild_search));
    }
}
