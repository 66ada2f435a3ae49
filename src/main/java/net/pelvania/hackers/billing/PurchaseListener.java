/*
 * Implements the Amazon in-app purchasing callbacks. User data goes to the SessionTracker passed
 * to the constructor. Product data is rebuilt as a JSON object keyed by SKU; each entry holds
 * productId, title, description and price. That object goes to the adapter of ShopDialog.instance,
 * and on the UI thread the loading frame is swapped for the shop frame. A successful purchase and
 * every receipt in a purchase-updates response go through reportPurchase, which sends a
 * "user"/"purchase" request with sku, receiptId and userId.
 */
package net.pelvania.hackers.billing;

import android.view.View;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserDataResponse;

import net.pelvania.hackers.App;
import net.pelvania.hackers.Modules.services.TcpClient;
import net.pelvania.hackers.dialogs.ShopDialog;
import net.pelvania.hackers.session.SessionTracker;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Amazon store answers: the user goes to the session tracker, products to the shop dialog (as the
 * Play path builds them), and purchases and owned receipts are reported to the server.
 */
public class PurchaseListener implements PurchasingListener {
    private final SessionTracker tracker;

    public PurchaseListener(SessionTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public void onUserDataResponse(UserDataResponse response) {
        tracker.setSession(response.getUserId(), response.getMarketplace());
    }

    @Override
    public void onProductDataResponse(ProductDataResponse response) {
        // The static field is read once into a final local, so the Runnable and the adapter call
        // both use the same dialog even if ShopDialog.instance changes.
        final ShopDialog shop = ShopDialog.instance;
        JSONObject products = new JSONObject();
        try {
            // getProductData is a map keyed by SKU; when there are no products, the shop receives
            // an empty object.
            for (Product item : response.getProductData().values()) {
                JSONObject product = new JSONObject();
                product.put("productId", item.getSku());
                product.put("title", item.getTitle());
                product.put("description", item.getDescription());
                product.put("price", item.getPrice());
                products.put(item.getSku(), product);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        App.getInstance().getCurrentActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                shop.loadingFrame.setVisibility(View.GONE);
                shop.shopFrame.setVisibility(View.VISIBLE);
            }
        });

        shop.adapter.setProducts(products);
    }

    @Override
    public void onPurchaseResponse(PurchaseResponse response) {
        // Any other request status reports nothing to the server.
        if (response.getRequestStatus() == PurchaseResponse.RequestStatus.SUCCESSFUL) {
            reportPurchase(response.getReceipt(), response.getUserId());
        }
    }

    @Override
    public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
        // Each updates response reports all of its receipts again; nothing here remembers which
        // receipts were sent before.
        for (Receipt receipt : response.getReceipts()) {
            reportPurchase(receipt, response.getUserId());
        }
    }

    private void reportPurchase(Receipt receipt, String userId) {
        JSONObject requestData = new JSONObject();
        try {
            requestData.put("sku", receipt.getSku());
            requestData.put("receiptId", receipt.getReceiptId());
            requestData.put("userId", userId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // onResume restores before the first connection exists; the restore after login reports it then.
        if (TcpClient.gameClient != null) {
            TcpClient.ApiClient.request("user", "purchase", requestData);
        }
    }
}
