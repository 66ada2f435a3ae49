// Stand-in for the Play store's in-app billing service: no store is rebuilt, billing answers
// unpaid. It owns nothing, its catalogue is empty and it gives no buy intent, unless a test's own
// call sets products (setTestProducts), owned items (setTestOwned), another response code
// (setTestResponseCode) or allows a buy (setTestBuyAllowed: the item is owned at once, as nothing
// runs the buy intent here); nothing in the app calls those. The host binds it for the intent that
// commandCenter binds, as Android would resolve it to the store app.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

public class InAppBillingService extends IInAppBillingService.Stub {
    private final Context context;
    private final Map<String, String> catalogue = new LinkedHashMap<String, String>();
    private final ArrayList<String> owned = new ArrayList<String>();
    private boolean buyAllowed = false;
    private int responseCode = 0;

    public InAppBillingService(Context context) {
        this.context = context;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        Bundle answer = answer();
        ArrayList<String> data = new ArrayList<String>();
        ArrayList<String> signatures = new ArrayList<String>();
        for (String sku : owned) {
            String purchase = "{\"productId\":" + JSONObject.quote(sku) + "}";
            data.add(purchase);
            signatures.add(signature(purchase));
        }
        answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>(owned));
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return answer;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        Bundle answer = answer();
        ArrayList<String> details = new ArrayList<String>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            if (catalogue.containsKey(sku)) {
                details.add(catalogue.get(sku));
            }
        }
        answer.putStringArrayList("DETAILS_LIST", details);
        return answer;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle answer = new Bundle();
        if (!buyAllowed || !catalogue.containsKey(sku)) {
            answer.putInt("RESPONSE_CODE", 3);
            return answer;
        }
        owned.add(sku);
        answer.putInt("RESPONSE_CODE", 0);
        answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0,
                new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending"), PendingIntent.FLAG_IMMUTABLE));
        return answer;
    }

    /** For tests only: the catalogue becomes these products (Play's details: productId, title, description, price). */
    public void setTestProducts(JSONObject... products) {
        catalogue.clear();
        for (JSONObject product : products) {
            catalogue.put(product.optString("productId"), product.toString());
        }
    }

    /** For tests only: the store owns these items. */
    public void setTestOwned(String... skus) {
        owned.clear();
        for (String sku : skus) {
            owned.add(sku);
        }
    }

    /** For tests only: a buy of a product in the catalogue gets a buy intent. */
    public void setTestBuyAllowed(boolean allowed) {
        buyAllowed = allowed;
    }

    /** For tests only: the RESPONSE_CODE of the purchases and details answers. */
    public void setTestResponseCode(int code) {
        responseCode = code;
    }

    private Bundle answer() {
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", responseCode);
        return answer;
    }

    /** This device's own mark of a purchase (no store key signs it here): a digest of its data. */
    private static String signature(String purchase) {
        try {
            return Base64.encodeToString(MessageDigest.getInstance("SHA-256").digest(purchase.getBytes("UTF-8")), Base64.NO_WRAP);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
