/*
 * Exercises the shops. The item shop lists shop/list items under category tabs and, after a
 * confirm, sends shop/buy with the chosen currency. The premium shop asks the server for SKUs,
 * then gets product details from the Play billing service or from Amazon's PurchasingService test
 * hooks. Purchases go to the server as user/purchase, after a buy and at login. The DASH wallet
 * shows and converts a balance. App.launchTime and the Amazon test products and receipt are
 * static, so setUp resets them before each test.
 */
package net.pelvania.hackers;

import static net.pelvania.hackers.Harness.packet;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.TextView;

import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.Receipt;
import com.android.vending.billing.IInAppBillingService;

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
        // Static and shared across tests, and playBuyWaitsAMinuteAndALostStoreOffersTheOtherWay
        // shifts it, so it is reset here.
        App.launchTime = 0;
        PurchasingService.setTestProducts();
        PurchasingService.setTestReceipt(null);
    }

    @After
    public void tearDown() {
        h.close();
    }

    /** The Play store as the host binds it: products for any SKU, a buy intent, the owned items it is given. */
    static class Store extends IInAppBillingService.Stub {
        final ArrayList<String> bought = new ArrayList<String>();
        final ArrayList<String> owned = new ArrayList<String>();
        /**
         * Returned as RESPONSE_CODE by the purchases and details calls; 0 is the billing OK code,
         * and a test sets 1 to see a refusal.
         */
        int code = 0;

        public Bundle getPurchases(int version, String pkg, String type, String token) {
            Bundle answer = new Bundle();
            answer.putInt("RESPONSE_CODE", code);
            ArrayList<String> data = new ArrayList<String>();
            ArrayList<String> signatures = new ArrayList<String>();
            // Each owned SKU is reported with purchase data naming it and a signature "sig-" plus
            // the SKU, which the server-bound packets must carry unchanged.
            for (String sku : owned) {
                data.add("{\"productId\":\"" + sku + "\"}");
                signatures.add("sig-" + sku);
            }
            answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", owned);
            answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
            answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
            return answer;
        }

        public Bundle getSkuDetails(int version, String pkg, String type, Bundle skus) {
            Bundle answer = new Bundle();
            answer.putInt("RESPONSE_CODE", code);
            ArrayList<String> details = new ArrayList<String>();
            // Each requested id gets the title "Pile " plus the id and price "$1", which give the
            // row label and the "Buy $1" button.
            for (String sku : skus.getStringArrayList("ITEM_ID_LIST")) {
                details.add("{\"productId\":\"" + sku + "\",\"title\":\"Pile " + sku + "\",\"description\":\"HC\",\"price\":\"$1\"}");
            }
            answer.putStringArrayList("DETAILS_LIST", details);
            return answer;
        }

        public Bundle getBuyIntent(int version, String pkg, String sku, String type, String payload) {
            // Records each SKU the app asks to buy, so a throttled second tap shows as no second
            // entry.
            bought.add(sku);
            Bundle answer = new Bundle();
            // The intent's action "buy" lets a test see that the sender was started.
            answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0,
                    new Intent("buy"), PendingIntent.FLAG_IMMUTABLE));
            return answer;
        }
    }

    /**
     * Registers the fake store as the service the app receives when it binds the billing intent
     * for that package. It is called before login so the app connects to it.
     */
    private Store bindStore() {
        Store store = new Store();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "Billing"), store);
        return store;
    }

    /**
     * p1 is the HC price and p2 the DASH price, with the button labels built from each; a p2 of 0
     * hides the DASH button, and cat picks the tab.
     */
    private static JSONObject item(String id, String name, String cat, int p1, int p2) throws Exception {
        return new JSONObject().put("id", id).put("name", name).put("desc", name + " text").put("icon", "app")
                .put("p1", p1).put("p1_name", p1 + " HC").put("p2", p2).put("p2_name", p2 + " DASH").put("cat", cat);
    }

    private void openShop() throws Exception {
        // Miner is in "pkg", the default tab, and Cracker in "app", so each tab shows only one of
        // them.
        h.server.on("shop/list", packet("shop", "list", new JSONObject().put("items", new JSONArray()
                .put(item("7", "Miner", "pkg", 100, 0)).put(item("8", "Cracker", "app", 200, 3)))));
        h.loggedIn();
    }

    /**
     * Clicks the given button on the latest dialog and idles so its handler finishes.
     */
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
        // The negative button sends nothing, which the count of 1 after the positive confirm
        // shows.
        confirm(AlertDialog.BUTTON_NEGATIVE);
        cracker.findViewById(R.id.si_buy_dash).performClick();
        assertEquals("Buy Cracker for 3 DASH?", shadowOf(h.dialog()).getMessage().toString());
        confirm(AlertDialog.BUTTON_POSITIVE);
        h.request("shop/buy", 1);
        // The pause gives a stray second buy time to arrive before the count is checked.
        Thread.sleep(200);
        assertEquals(1, h.server.count("shop/buy"));
        assertEquals("DASH", h.server.lastData("shop/buy").getString("cur"));
        // No item is in the gateway category, so the list is empty.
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
        // Opening the shop from the desktop fetches the list again, making this the second
        // request.
        h.request("shop/list", 2);
        h.row(h.activity.findViewById(R.id.lv_shop), "Miner");
    }

    /**
     * skus become the server's getSKUS reply; the dash stat opens the premium shop dialog, which
     * sends the request.
     */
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
    public void premiumShopBuysThroughPlayAndHandsThePurchaseToTheServer() throws Exception {
        Store store = bindStore();
        AlertDialog shop = openPremiumShop("hc_1000");
        // Play is the store named when storeType is left unchanged.
        assertEquals("PLAY", h.server.lastData("user/getSKUS").getString("shop"));
        View product = h.row(shop.findViewById(R.id.list_dush_shop), "Pile hc_1000");
        assertFalse(shop.findViewById(R.id.frame_dush_shop_loading).isShown());
        assertEquals("Buy $1", text(product.findViewById(R.id.dush_btn_buy)));
        product.findViewById(R.id.dush_btn_buy).performClick();
        assertEquals("[hc_1000]", store.bought.toString());
        // The buy intent is launched as an intent sender with request code 1001, which
        // onActivityResult later matches.
        assertEquals(1001, shadowOf(h.activity).getLastIntentSenderRequest().requestCode);

        // Adding the SKU as owned before the result makes the app's purchase query find it and
        // hand it to the server; the shop dialog then closes.
        store.owned.add("hc_1000");
        h.activity.onActivityResult(1001, Activity.RESULT_OK, new Intent());
        h.request("user/purchase", 1);
        JSONObject purchase = h.server.lastData("user/purchase");
        assertEquals("hc_1000", purchase.getString("sku"));
        assertEquals(0, purchase.getInt("RESPONSE_CODE"));
        assertEquals("{\"productId\":\"hc_1000\"}", purchase.getString("INAPP_PURCHASE_DATA"));
        assertEquals("sig-hc_1000", purchase.getString("INAPP_DATA_SIGNATURE"));
        assertFalse(shop.isShowing());
    }

    @Test
    public void playBuyWaitsAMinuteAndALostStoreOffersTheOtherWay() throws Exception {
        Store store = bindStore();
        AlertDialog shop = openPremiumShop("hc_1000");
        View buy = h.row(shop.findViewById(R.id.list_dush_shop), "Pile hc_1000").findViewById(R.id.dush_btn_buy);
        buy.performClick();
        // The second tap inside a minute asks for no second buy intent and shows the
        // try-in-a-minute toast instead.
        buy.performClick();
        assertEquals(1, store.bought.size());
        assertEquals(h.activity.getString(R.string.try_in_a_minute), ShadowToast.getTextOfLatestToast());
        assertEquals("buy", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());

        App.launchTime -= 61; // a minute passes (the throttle reads the wall clock)
        // With the billing service gone, the next buy opens an Error dialog whose positive button
        // opens a store web page.
        h.activity.billingConnection.onServiceDisconnected(null);
        buy.performClick();
        h.idle();
        assertEquals("Error", shadowOf(h.dialog()).getTitle().toString());
        confirm(AlertDialog.BUTTON_POSITIVE);
        assertEquals("https://store.example/", opened());
    }

    @Test
    public void productsStayLoadingWithoutSkusOrWithoutTheStore() throws Exception {
        // With no SKUs the product frame keeps showing the loading view.
        AlertDialog shop = openPremiumShop();
        Thread.sleep(300);
        h.idle();
        assertTrue(shop.findViewById(R.id.frame_dush_shop_loading).isShown());
        // Now SKUs arrive but no fake store was bound, so no product details come and the list
        // stays empty while loading shows.
        h.server.on("user/getSKUS", packet("user", "getSKUS", new JSONObject().put("skus", new JSONArray().put("hc_1000"))));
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
        // storeType 1 selects the Amazon store, named "AMAZON" in the SKU request.
        UpdateManager.storeType = 1;
        PurchasingService.setTestProducts(new Product("hc_1000", "Pile", "HC", "$1"), new Product("hc_5000", "Heap", "HC", "$4"));
        AlertDialog shop = openPremiumShop("hc_1000", "hc_5000");
        assertEquals("AMAZON", h.server.lastData("user/getSKUS").getString("shop"));
        // No receipt is set when Heap is bought, so nothing is sent; the receipt set next names
        // hc_1000 for the Pile buy.
        h.row(shop.findViewById(R.id.list_dush_shop), "Heap").findViewById(R.id.dush_btn_buy).performClick();
        h.idle();
        PurchasingService.setTestReceipt(new Receipt("r-1", "hc_1000"));
        h.row(shop.findViewById(R.id.list_dush_shop), "Pile").findViewById(R.id.dush_btn_buy).performClick();
        h.request("user/purchase", 1);
        JSONObject purchase = h.server.lastData("user/purchase");
        assertEquals("hc_1000", purchase.getString("sku"));
        assertEquals("r-1", purchase.getString("receiptId"));
        assertEquals(PurchasingService.USER_ID, purchase.getString("userId"));
        // The pause lets any late packet arrive; a count of 1 shows the Heap buy sent nothing.
        Thread.sleep(200);
        assertEquals(1, h.server.count("user/purchase"));
    }

    /**
     * The wallet opens from the extra menu, which closes as it does; the request is sent when it
     * opens.
     */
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

    /**
     * Polls until the view in the dialog is shown; the wallet buttons appear only after its reply
     * is applied.
     */
    private void untilShown(final AlertDialog dialog, final int id) throws Exception {
        h.until("the wallet", new Callable<Boolean>() {
            public Boolean call() {
                return dialog.findViewById(id).isShown();
            }
        });
    }

    private static JSONObject wallet() throws Exception {
        // bbs 450 becomes the convert button's "Convert to 450 BB"; bbprice 900 gives the
        // BB-per-DASH line.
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
        // Converting hides the button, sends convertDash and, after two seconds, fetches the
        // wallet again, which brings the button back.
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
        // No getDash route is registered, so no reply comes and both buttons stay hidden.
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
        Store store = bindStore();
        store.owned.add("hc_1000");
        store.owned.add("hc_5000");
        h.loggedIn();
        h.request("user/purchase", 2);
        ArrayList<String> handed = new ArrayList<String>();
        // received gives the raw packets, whose data is a JSON string. Both purchases are
        // collected and sorted, since the order they are handed in is not fixed.
        for (JSONObject packet : h.server.received()) {
            if (packet.getString("action").equals("purchase")) {
                JSONObject data = new JSONObject(packet.getString("data"));
                handed.add(data.getString("sku") + " " + data.getString("INAPP_DATA_SIGNATURE"));
            }
        }
        Collections.sort(handed);
        assertEquals("[hc_1000 sig-hc_1000, hc_5000 sig-hc_5000]", handed.toString());
    }

    @Test
    public void loginHandsTheAmazonReceiptsToTheServer() throws Exception {
        UpdateManager.storeType = 1;
        PurchasingService.setTestReceipt(new Receipt("r-9", "hc_5000"));
        h.loggedIn();
        // The join names "amazon" as the store, and the pending receipt is then sent as one
        // purchase.
        assertEquals("amazon", h.server.lastData("user/join").getString("store"));
        h.request("user/purchase", 1);
        JSONObject purchase = h.server.lastData("user/purchase");
        assertEquals("hc_5000", purchase.getString("sku"));
        assertEquals("r-9", purchase.getString("receiptId"));
    }

    @Test
    public void aPlayAnswerOtherThanOkHandsNothing() throws Exception {
        Store store = bindStore();
        store.owned.add("hc_1000");
        // A non-zero answer code makes the app hand nothing on, even with an owned item and an OK
        // activity result; the pause lets any send arrive first.
        store.code = 1;
        h.loggedIn();
        h.activity.onActivityResult(1001, Activity.RESULT_OK, new Intent());
        Thread.sleep(300);
        assertEquals(0, h.server.count("user/purchase"));
    }
}
