// Stand-in for Amazon in-app purchasing. No store is rebuilt: billing answers unpaid. The user is
// one made on this device, the catalogue is empty, there are no receipts and a purchase fails,
// unless a test sets products (setTestProducts) or a receipt (setTestReceipt); nothing in the app
// calls those. Each answer is posted to the registered listener on the main looper.
package com.amazon.device.iap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserDataResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class PurchasingService {
    public static final String USER_ID = UUID.randomUUID().toString();
    public static final String MARKETPLACE = "local";
    private static PurchasingListener listener;
    private static final Map<String, Product> catalogue = new HashMap<String, Product>();
    private static Receipt testReceipt;

    public static void registerListener(Context context, PurchasingListener purchasingListener) {
        listener = purchasingListener;
    }

    public static void getUserData() {
        final PurchasingListener target = listener;
        post(new Runnable() {
            @Override
            public void run() {
                target.onUserDataResponse(new UserDataResponse(USER_ID, MARKETPLACE));
            }
        });
    }

    public static void getPurchaseUpdates(boolean reset) {
        final PurchasingListener target = listener;
        final List<Receipt> receipts = new ArrayList<Receipt>();
        if (testReceipt != null) {
            receipts.add(testReceipt);
        }
        post(new Runnable() {
            @Override
            public void run() {
                target.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(USER_ID, receipts));
            }
        });
    }

    public static void getProductData(Set<String> skus) {
        final PurchasingListener target = listener;
        final Map<String, Product> products = new HashMap<String, Product>();
        for (String sku : skus) {
            if (catalogue.containsKey(sku)) {
                products.put(sku, catalogue.get(sku));
            }
        }
        post(new Runnable() {
            @Override
            public void run() {
                target.onProductDataResponse(new ProductDataResponse(products));
            }
        });
    }

    public static void purchase(String sku) {
        final PurchasingListener target = listener;
        final Receipt receipt = testReceipt != null && testReceipt.getSku().equals(sku) ? testReceipt : null;
        post(new Runnable() {
            @Override
            public void run() {
                target.onPurchaseResponse(new PurchaseResponse(receipt == null ? PurchaseResponse.RequestStatus.FAILED
                        : PurchaseResponse.RequestStatus.SUCCESSFUL, USER_ID, receipt));
            }
        });
    }

    /** For tests only: the catalogue becomes these products (none empties it). */
    public static void setTestProducts(Product... products) {
        catalogue.clear();
        for (Product product : products) {
            catalogue.put(product.getSku(), product);
        }
    }

    /** For tests only: a purchase of the receipt's sku succeeds with it, and purchase updates hold it (null clears it). */
    public static void setTestReceipt(Receipt receipt) {
        testReceipt = receipt;
    }

    private static void post(Runnable answer) {
        new Handler(Looper.getMainLooper()).post(answer);
    }
}
