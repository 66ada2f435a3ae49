/*
 * Drives the shop frame. The constructor gives the list a ShopListAdapter and wires the five
 * category tabs. openShop shows the frame, records the shop as commandCenter's current screen, and
 * requests the item list. loadShopTab first calls commandCenter.prepareScreen, then does the same
 * and selects a category. The reply's "data" string is parsed, and its "items" array goes to the
 * adapter.
 */
package net.pelvania.hackers.ui;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import net.pelvania.hackers.R;
import net.pelvania.hackers.commandCenter;
import net.pelvania.hackers.adapters.ShopListAdapter;
import net.pelvania.hackers.Modules.services.TcpClient;
import net.pelvania.hackers.util.callbacks.JsonValidator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * In-game item shop: the server's item list, filtered by the five category tabs.
 */
public class ShopScreen {

    private Activity activity;
    private View shopFrame;
    private View loadingView;
    private ListView shopList;
    private ShopListAdapter shopAdapter;

    public ShopScreen(Activity activity) {
        this.activity = activity;
        shopFrame = activity.findViewById(R.id.frame_shop);
        loadingView = activity.findViewById(R.id.shop_loading);
        shopList = (ListView) activity.findViewById(R.id.lv_shop);
        shopAdapter = new ShopListAdapter();
        shopList.setAdapter(shopAdapter);

        // The position in this array is the category number given to the adapter: pkg 0, app 1,
        // virus 2, hardware 3, gateway 4.
        int[] tabIds = {R.id.shop_tab_pkg, R.id.shop_tab_app, R.id.shop_tab_virus, R.id.shop_tab_hardware, R.id.shop_tab_gateway};
        for (int i = 0; i < tabIds.length; i++) {
            // The index is copied into a final local because the anonymous listener cannot capture
            // the loop variable, which keeps changing.
            final int category = i;
            ((Button) activity.findViewById(tabIds[i])).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    shopAdapter.selectCategory(category);
                }
            });
        }
    }

    public void openShop() {
        shopFrame.setVisibility(View.VISIBLE);
        commandCenter.currentScreen = commandCenter.screenShop;
        // Each open sends a new request; until the reply arrives, the adapter keeps whatever items
        // it already had.
        loadItems();
    }

    public void show() {
        openShop();
    }

    /**
     * Called from the hardware screen, which is still showing, so the screen is prepared first.
     */
    public void loadShopTab(int category) {
        commandCenter.prepareScreen();
        openShop();
        // The category is selected at once, before the reply to the request sent by openShop comes
        // back.
        shopAdapter.selectCategory(category);
    }

    private void loadItems() {
        loadingView.setVisibility(View.VISIBLE);
        TcpClient.ApiClient.request("shop", "list", null, new JsonValidator() {
            @Override
            public boolean validate(JSONObject result) {
                loadingView.setVisibility(View.GONE);
                try {
                    JSONObject data = new JSONObject(result.optString("data"));
                    shopAdapter.setItems(data.getJSONArray("items"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Returning true consumes the reply even when parsing failed.
                return true;
            }
        });
    }
}
