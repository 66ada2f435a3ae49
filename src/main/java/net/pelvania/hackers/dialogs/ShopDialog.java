/*
 * Loads the in-app shop: the server supplies the product ids for the current store, and that
 * store's billing service supplies their details. reload shows the loading frame and runs loadTask
 * on a new thread. Depending on UpdateManager.storeType, the server's reply goes either to the
 * Play billing service or to Amazon's PurchasingService. On Play, the frames switch back on the UI
 * thread once details arrive and the adapter receives them; the Amazon path only issues the
 * request here. show always reloads before showing, so each opening fetches fresh data.
 */
package net.pelvania.hackers.dialogs;

import android.app.AlertDialog;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.amazon.device.iap.PurchasingService;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import net.pelvania.hackers.App;
import net.pelvania.hackers.R;
import net.pelvania.hackers.commandCenter;
import net.pelvania.hackers.Modules.services.TcpClient;
import net.pelvania.hackers.adapters.ShopItemAdapter;
import net.pelvania.hackers.util.DialogUtils;
import net.pelvania.hackers.util.UpdateManager;
import net.pelvania.hackers.util.callbacks.JsonValidator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShopDialog {

    /**
     * Set by the constructor to the latest instance, so other code can reach the adapter and
     * frames.
     */
    public  static ShopDialog instance;
    private AlertDialog.Builder dialogBuilder;
    private AlertDialog dialog;
    private ListView listView;
    private JSONObject shopJson = new JSONObject();
    public ShopItemAdapter adapter = new ShopItemAdapter();
    public LinearLayout loadingFrame;
    public LinearLayout shopFrame;
    private Runnable loadTask;

    public ShopDialog()
    {
        this.instance = this;
        this.dialogBuilder = new AlertDialog.Builder(App.getInstance().getCurrentActivity());
        View view = App.getInstance().getCurrentActivity().getLayoutInflater().inflate(R.layout.dush_shop, null);
        dialogBuilder.setView(view);
        this.dialog = dialogBuilder.create();
        this.loadingFrame = (LinearLayout) view.findViewById(R.id.frame_dush_shop_loading);
        this.shopFrame = (LinearLayout) view.findViewById(R.id.frame_dush_shop);

        this.listView = (ListView) view.findViewById(R.id.list_dush_shop);
        this.listView.setAdapter(adapter);

        // One bundle is shared by every load, and each reply overwrites its ITEM_ID_LIST.
        final Bundle request = new Bundle();

        loadTask = new Runnable() {
            @Override
            public void run() {

                // Fresh collections on each run, so ids from an earlier load are not carried over.
                final ArrayList<String> list = new ArrayList<String>();
                final Set<String> skuSet = new HashSet<String>();
                JSONObject data = new JSONObject();

                // Store type: 0 = Google Play, 1 = Amazon
                try {
                    if(UpdateManager.storeType == 0)
                        data.put("shop", "PLAY");
                    if(UpdateManager.storeType == 1)
                        data.put("shop", "AMAZON");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                TcpClient.gameClient.sendForResult("user", "getSKUS", data, new JsonValidator() {
                    @Override
                    public boolean validate(JSONObject data) {

                        try {
                            JSONObject skusData = new JSONObject(data.optString("data"));
                            JSONArray skus = skusData.optJSONArray("skus");

                            for(int i = 0; i < skus.length(); i++)
                            {
                                list.add(skus.optString(i));
                                skuSet.add(skus.optString(i));
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            // A malformed reply makes the validator return false and leaves the
                            // loading frame shown.
                            return false;
                        }

                        request.putStringArrayList("ITEM_ID_LIST", list);

                        // With no ids nothing is queried, and the loading frame stays visible.
                        if(list.size() > 0)
                        {
                            if(UpdateManager.storeType == 0)
                            {
                                try {
                                    // Queries Play In-app Billing version 3 for inapp products
                                    // with the ids in the bundle. RESPONSE_CODE 0 means success,
                                    // and DETAILS_LIST then holds one JSON string per product.
                                    Bundle skuDetails =  ((commandCenter) App.getInstance().getCurrentActivity()).billingService.getSkuDetails(3, App.getInstance().getAppContext().getPackageName(), "inapp", request);

                                    if(skuDetails.getInt("RESPONSE_CODE") == 0) {
                                        ArrayList<String> detailsList = skuDetails.getStringArrayList("DETAILS_LIST");
                                        JSONObject products = new JSONObject();
                                        for(String skuJson : detailsList)
                                        {
                                            JSONObject product = new JSONObject(skuJson);
                                            // A detail without productId throws JSONException, so
                                            // no products reach the adapter for that load.
                                            products.put(product.getString("productId"), product);
                                        }
                                        // View changes are posted to the UI thread because this
                                        // code may run off it; loadTask itself starts on its own
                                        // thread.
                                        App.getInstance().getCurrentActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                ShopDialog.this.loadingFrame.setVisibility(View.GONE);
                                                ShopDialog.this.shopFrame.setVisibility(View.VISIBLE);
                                            }
                                        });

                                        adapter.setProducts(products);
                                    }
                                } catch (RemoteException e) {
                                    e.printStackTrace();
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }

                            if(UpdateManager.storeType == 1) {
                                // Amazon delivers product data asynchronously through the app's
                                // purchasing listener, not here, and this path does not switch the
                                // frames.
                                PurchasingService.getProductData(skuSet);
                            }
                        }
                        return true;
                    }
                });
            }
        };
    }

    /**
     * Network work runs on a new thread on each call, so calling twice starts two loads.
     */
    public void reload()
    {
        loadingFrame.setVisibility(View.VISIBLE);
        shopFrame.setVisibility(View.GONE);
        new Thread(loadTask).start();
    }

    public void close()
    {
        dialog.dismiss();
    }

    public void show()
    {
        // Reloading first makes the loading frame visible when the dialog appears.
        reload();
        UpdateManager.showDialog(dialog);
        DialogUtils.resizeDialog(dialog, true);

    }
}
