package net.pelvania.hackers;

import static net.pelvania.hackers.Harness.packet;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.TextView;

import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.Receipt;

import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.Callable;

import net.pelvania.hackers.util.AppUtils;
import net.pelvania.hackers.util.UpdateManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Item shop, premium-currency shop (Play and Amazon), DASH wallet, purchases handed to the server. */
@RunWith(RobolectricTestRunner.class)
public class ShopTest {
    private Harness h;

    @Before
    public void setUp() throws Exception {
        h = new Harness();
        App.launchTime = 0;
        PurchasingService.setTestProducts();
        PurchasingService.setTestReceipt(null);
    }

    @After
    public void tearDown() {
        h.close();
    }

    /** A product as the Play store details it. */
    private static JSONObject product(String sku, String title, String price) throws Exception {
        return new JSONObject().put("productId", sku).put("title", title).put("description", "HC").put("price", price);
    }

    private static JSONObject item(String id, String name, String cat, int p1, int p2) throws Exception {
        return new JSONObject().put("id", id).put("name", name).put("desc", name + " text").put("icon", "app")
                .put("p1", p1).put("p1_name", p1 + " HC").put("p2", p2).put("p2_name", p2 + " DASH").put("cat", cat);
    }

    private void openShop() throws Exception {
        h.server.on("shop/list", packet("shop", "list", new JSONObject().put("items", new JSONArray()
                .put(item("7", "Miner", "pkg", 100, 0)).put(item("8", "Cracker", "app", 200, 3)))));
        h.loggedIn();
    }

    private void confirm(int button) {
        h.dialog().getButton(button).performClick();
        h.idle();
    }

    @Test
    public void cashOpensTheItemShopAndBuysWithHcAfterTheConfirm() throws Exception {
        openShop();
        h.click(R.id.stat_cash);
        assertTrue(h.shown(R.id.frame_shop));
        h.request("shop/list", 1);
        View miner = h.row(h.activity.findViewById(R.id.lv_shop), "Miner");
        assertFalse(h.screen().contains("Cracker"));
        miner.findViewById(R.id.si_buy_hc).performClick();
        assertEquals("Buy Miner for 100 HC?", shadowOf(h.dialog()).getMessage().toString());
        confirm(AlertDialog.BUTTON_POSITIVE);
        h.request("shop/buy", 1);
        JSONObject buy = h.server.lastData("shop/buy");
        assertEquals("7", buy.getString("id"));
        assertEquals("HC", buy.getString("cur"));
    }

    @Test
    public void tabsPickTheCategoryAndEachPriceButtonPaysItsCurrency() throws Exception {
        openShop();
        h.click(R.id.stat_cash);
        View miner = h.row(h.activity.findViewById(R.id.lv_shop), "Miner");
        assertFalse(miner.findViewById(R.id.si_buy_dash).isShown());
        h.click(R.id.shop_tab_app);
        View cracker = h.row(h.activity.findViewById(R.id.lv_shop), "Cracker");
        assertFalse(h.screen().contains("Miner"));
        assertEquals("3 DASH", text(cracker.findViewById(R.id.si_buy_dash)));
        cracker.findViewById(R.id.si_buy_dash).performClick();
        confirm(AlertDialog.BUTTON_NEGATIVE);
        cracker.findViewById(R.id.si_buy_dash).performClick();
        assertEquals("Buy Cracker for 3 DASH?", shadowOf(h.dialog()).getMessage().toString());
        confirm(AlertDialog.BUTTON_POSITIVE);
        h.request("shop/buy", 1);
        Thread.sleep(200);
        assertEquals(1, h.server.count("shop/buy"));
        assertEquals("DASH", h.server.lastData("shop/buy").getString("cur"));
        h.click(R.id.shop_tab_gateway);
        assertEquals(0, ((AbsListView) h.activity.findViewById(R.id.lv_shop)).getCount());
    }

    @Test
    public void extraMenuAndDesktopShopOpenTheShop() throws Exception {
        h.server.on("user/showMyFiles", packet("user", "showMyFiles", new JSONObject().put("files", new JSONObject())));
        openShop();
        h.click(R.id.btn_extra_menu);
        assertTrue(h.shown(R.id.extra_menu));
        h.click(R.id.tmenu_shop);
        assertFalse(h.shown(R.id.extra_menu));
        assertTrue(h.shown(R.id.frame_shop));
        h.request("shop/list", 1);
        h.click(R.id.img_desktop);
        assertFalse(h.shown(R.id.frame_shop));
        h.row(h.activity.findViewById(R.id.grid_files), "Shop.app").performClick();
        h.idle();
        assertTrue(h.shown(R.id.frame_shop));
        h.request("shop/list", 2);
        h.row(h.activity.findViewById(R.id.lv_shop), "Miner");
    }

    private AlertDialog openPremiumShop(String... skus) throws Exception {
        JSONArray list = new JSONArray();
        for (String sku : skus) {
            list.put(sku);
        }
        h.server.on("user/getSKUS", packet("user", "getSKUS", new JSONObject().put("skus", list)));
        h.loggedIn();
        h.click(R.id.stat_dash);
        h.request("user/getSKUS", 1);
        return h.dialog();
    }

    @Test
    public void premiumShopShowsTheStoresProductsAndARefusedBuyOffersTheOtherWay() throws Exception {
        h.store.setTestProducts(product("hc_1000", "Pile", "$1"), product("hc_5000", "Heap", "$4"));
        AlertDialog shop = openPremiumShop("hc_1000", "hc_5000");
        assertEquals("PLAY", h.server.lastData("user/getSKUS").getString("shop"));
        h.row(shop.findViewById(R.id.list_dush_shop), "Pile");
        View buy = h.row(shop.findViewById(R.id.list_dush_shop), "Heap").findViewById(R.id.dush_btn_buy);
        assertFalse(shop.findViewById(R.id.frame_dush_shop_loading).isShown());
        assertEquals("Buy $4", text(buy));
        buy.performClick();
        h.idle();
        assertEquals("Error", shadowOf(h.dialog()).getTitle().toString());
        confirm(AlertDialog.BUTTON_POSITIVE);
        assertEquals("https://store.example/", opened());
        buy.performClick();
        assertEquals(h.activity.getString(R.string.try_in_a_minute), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(h.activity).getLastIntentSenderRequest());
    }

    @Test
    public void premiumShopBuysThroughPlayAndHandsThePurchaseToTheServer() throws Exception {
        h.store.setTestProducts(product("hc_1000", "Pile", "$1"));
        h.store.setTestBuyAllowed(true);
        AlertDialog shop = openPremiumShop("hc_1000");
        h.row(shop.findViewById(R.id.list_dush_shop), "Pile").findViewById(R.id.dush_btn_buy).performClick();
        assertEquals(1001, shadowOf(h.activity).getLastIntentSenderRequest().requestCode);
        assertEquals(0, h.server.count("user/purchase"));

        h.activity.onActivityResult(1001, Activity.RESULT_OK, new Intent());
        h.request("user/purchase", 1);
        JSONObject purchase = h.server.lastData("user/purchase");
        assertEquals("hc_1000", purchase.getString("sku"));
        assertEquals(0, purchase.getInt("RESPONSE_CODE"));
        assertEquals("{\"productId\":\"hc_1000\"}", purchase.getString("INAPP_PURCHASE_DATA"));
        assertFalse(purchase.getString("INAPP_DATA_SIGNATURE").isEmpty());
        assertFalse(shop.isShowing());
    }

    @Test
    public void productsStayLoadingWithoutSkusOrWhenTheStoreAnswersAnError() throws Exception {
        h.store.setTestProducts(product("hc_1000", "Pile", "$1"));
        AlertDialog shop = openPremiumShop();
        Thread.sleep(300);
        h.idle();
        assertTrue(shop.findViewById(R.id.frame_dush_shop_loading).isShown());
        h.server.on("user/getSKUS", packet("user", "getSKUS", new JSONObject().put("skus", new JSONArray().put("hc_1000"))));
        h.store.setTestResponseCode(6);
        shop.dismiss();
        h.click(R.id.dash_open_shop);
        h.request("user/getSKUS", 2);
        Thread.sleep(300);
        h.idle();
        assertTrue(h.dialog().findViewById(R.id.frame_dush_shop_loading).isShown());
        assertEquals(0, ((AbsListView) h.dialog().findViewById(R.id.list_dush_shop)).getCount());
    }

    @Test
    public void amazonShopBuysThroughThePurchaseListener() throws Exception {
        UpdateManager.storeType = 1;
        PurchasingService.setTestProducts(new Product("hc_1000", "Pile", "HC", "$1"), new Product("hc_5000", "Heap", "HC", "$4"));
        AlertDialog shop = openPremiumShop("hc_1000", "hc_5000");
        assertEquals("AMAZON", h.server.lastData("user/getSKUS").getString("shop"));
        h.row(shop.findViewById(R.id.list_dush_shop), "Heap").findViewById(R.id.dush_btn_buy).performClick();
        h.idle();
        PurchasingService.setTestReceipt(new Receipt("r-1", "hc_1000"));
        h.row(shop.findViewById(R.id.list_dush_shop), "Pile").findViewById(R.id.dush_btn_buy).performClick();
        h.request("user/purchase", 1);
        JSONObject purchase = h.server.lastData("user/purchase");
        assertEquals("hc_1000", purchase.getString("sku"));
        assertEquals("r-1", purchase.getString("receiptId"));
        assertEquals(PurchasingService.USER_ID, purchase.getString("userId"));
        Thread.sleep(200);
        assertEquals(1, h.server.count("user/purchase"));
    }

    private AlertDialog openWallet() throws Exception {
        h.click(R.id.btn_extra_menu);
        h.click(R.id.tmenu_dash);
        assertFalse(h.shown(R.id.extra_menu));
        return h.dialog();
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    private static String opened() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString();
    }

    private void untilShown(final AlertDialog dialog, final int id) throws Exception {
        h.until("the wallet", new Callable<Boolean>() {
            public Boolean call() {
                return dialog.findViewById(id).isShown();
            }
        });
    }

    private static JSONObject wallet() throws Exception {
        return packet("user", "getDash", new JSONObject().put("address", "Xq1abc").put("dash", "0.5").put("bbprice", 900).put("bbs", 450));
    }

    @Test
    public void dashWalletShowsTheBalanceAndConverts() throws Exception {
        h.server.on("user/getDash", wallet());
        h.loggedIn();
        AlertDialog dash = openWallet();
        h.request("user/getDash", 1);
        untilShown(dash, R.id.dash_convert);
        assertEquals("Xq1abc", text(dash.findViewById(R.id.dash_address)));
        assertEquals("0.5 DASH", text(dash.findViewById(R.id.dash_balance)));
        assertEquals("900 BB per DASH", text(dash.findViewById(R.id.bb_per_dash)));
        assertEquals("Convert to 450 BB", text(dash.findViewById(R.id.dash_convert)));
        dash.findViewById(R.id.dash_convert).performClick();
        assertFalse(dash.findViewById(R.id.dash_convert).isShown());
        h.request("user/convertDash", 1);
        h.advance(2000);
        h.request("user/getDash", 2);
        untilShown(dash, R.id.dash_convert);
    }

    @Test
    public void dashButtonsWaitForTheReplyThenCopyAndOpenTheAddress() throws Exception {
        h.loggedIn();
        AlertDialog dash = openWallet();
        h.request("user/getDash", 1);
        Thread.sleep(200);
        h.idle();
        assertFalse(dash.findViewById(R.id.dash_convert).isShown());
        assertFalse(dash.findViewById(R.id.dash_copy_address).isShown());
        dash.dismiss();
        h.server.on("user/getDash", wallet());
        openWallet();
        untilShown(dash, R.id.dash_copy_address);
        dash.findViewById(R.id.dash_copy_address).performClick();
        assertEquals("Xq1abc", AppUtils.getClipboardText());
        assertEquals(h.activity.getString(R.string.txt_copied_to_clip), ShadowToast.getTextOfLatestToast());
        dash.findViewById(R.id.dash_address_url).performClick();
        assertEquals("https://chainz.cryptoid.info/dash/address.dws?Xq1abc.htm", opened());
        dash.findViewById(R.id.dash_help).performClick();
        assertEquals("https://forum.example/viewtopic.php?f=3&t=756", opened());
    }

    @Test
    public void loginHandsEveryOwnedPlayItemToTheServer() throws Exception {
        h.store.setTestOwned("hc_1000", "hc_5000");
        h.loggedIn();
        h.request("user/purchase", 2);
        ArrayList<String> handed = new ArrayList<String>();
        for (JSONObject packet : h.server.received()) {
            if (packet.getString("action").equals("purchase")) {
                JSONObject data = new JSONObject(packet.getString("data"));
                handed.add(data.getString("sku") + " " + data.getString("INAPP_PURCHASE_DATA"));
                assertFalse(data.getString("INAPP_DATA_SIGNATURE").isEmpty());
            }
        }
        Collections.sort(handed);
        assertEquals("[hc_1000 {\"productId\":\"hc_1000\"}, hc_5000 {\"productId\":\"hc_5000\"}]", handed.toString());
    }

    @Test
    public void loginHandsTheAmazonReceiptsToTheServer() throws Exception {
        UpdateManager.storeType = 1;
        PurchasingService.setTestReceipt(new Receipt("r-9", "hc_5000"));
        h.loggedIn();
        assertEquals("amazon", h.server.lastData("user/join").getString("store"));
        h.request("user/purchase", 1);
        JSONObject purchase = h.server.lastData("user/purchase");
        assertEquals("hc_5000", purchase.getString("sku"));
        assertEquals("r-9", purchase.getString("receiptId"));
    }

    @Test
    public void aPlayAnswerOtherThanOkHandsNothing() throws Exception {
        h.store.setTestOwned("hc_1000");
        h.store.setTestResponseCode(1);
        h.loggedIn();
        h.activity.onActivityResult(1001, Activity.RESULT_OK, new Intent());
        Thread.sleep(300);
        assertEquals(0, h.server.count("user/purchase"));
    }
}
