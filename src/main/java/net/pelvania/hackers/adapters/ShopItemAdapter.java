package net.pelvania.hackers.adapters;

import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.amazon.device.iap.PurchasingService;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.pelvania.hackers.App;
import net.pelvania.hackers.R;
import net.pelvania.hackers.commandCenter;
import net.pelvania.hackers.util.AppUtils;
import net.pelvania.hackers.util.DialogUtils;
import net.pelvania.hackers.util.UpdateManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows store products and starts a purchase through the store chosen by UpdateManager.storeType.
 */
public class ShopItemAdapter extends BaseAdapter {
    private Map<Integer, JSONObject> products = new HashMap<>();
    public int layoutRes = R.layout.dush_shop_item;

    public JSONObject getProduct(int index)
    {
        return products.get(index);
    }

    /**
     * Re-indexes the products as 0..n-1 in the object's key iteration order, because
     * products.size() before each put is the next free index. Values that are not objects are
     * skipped and take no index.
     */
    public void setProducts(JSONObject newProducts)
    {
        products.clear();
        for (Iterator<String> iter = newProducts.keys(); iter.hasNext();) {
            String key = iter.next();
            try {
                JSONObject product = newProducts.getJSONObject(key);
                products.put(products.size(), product);
            } catch (JSONException e) {
            }
        }
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return products.size();
    }

    @Override
    public Object getItem(int position) {
        return getProduct(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder = new ViewHolder();
        final String title = getProduct(position).optString("title");
        final String description = getProduct(position).optString("description");
        final String price = getProduct(position).optString("price");
        final String productId = getProduct(position).optString("productId");

        if (convertView == null) {
            LayoutInflater inflator = (LayoutInflater) App.getInstance().getAppContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflator.inflate(layoutRes, null);

            holder.buyButton = (Button) convertView.findViewById(R.id.dush_btn_buy);
            holder.titleView = (TextView) convertView.findViewById(R.id.dush_title);
            holder.descriptionView = (TextView) convertView.findViewById(R.id.dush_description);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.titleView.setText(title);
        holder.descriptionView.setText(description);
        holder.buyButton.setText("Buy "+price);
        holder.buyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Play Store billing
                if (UpdateManager.storeType == 0) {
                    // Throttle: refuses a purchase when launchTime is less than 60 seconds ago.
                    // For example, launchTime 1000 blocks taps until nowSeconds reaches 1060.
                    if (App.launchTime > AppUtils.nowSeconds()-60) {
                        Toast.makeText(commandCenter.getInstance(), AppUtils.getResourceString(R.string.try_in_a_minute), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Set before the purchase starts, so a second tap within a minute is refused
                    // even when this attempt fails.
                    App.launchTime = AppUtils.nowSeconds();

                    try {
                        // Uses Play billing API version 3 with an empty developer payload. The
                        // result is delivered to the current activity under request code 1001.
                        Bundle buyIntentBundle = ((commandCenter)App.getInstance().getCurrentActivity()).billingService.getBuyIntent(3, App.getInstance().getCurrentActivity().getPackageName(),
                                productId, "inapp", "");
                        PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                        App.getInstance().getCurrentActivity().startIntentSenderForResult(pendingIntent.getIntentSender(),
                                1001, new Intent(), Integer.valueOf(0), Integer.valueOf(0),
                                Integer.valueOf(0));
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    } catch (IntentSender.SendIntentException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                        // The dialog is shown through the current activity's UI thread.
                        App.getInstance().getCurrentActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Only the positive button opens the external store page. Any
                                // other choice closes the dialog without action.
                                DialogUtils.showConfirmDialogWithCancel("Error", "Looks like you can't access play store billing service!\nWant to try alternative payment method?", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                    switch (i) {
                                        case DialogInterface.BUTTON_POSITIVE:
                                            AppUtils.openUrl("https://store.example/", commandCenter.getInstance());
                                            break;
                                        default: break;
                                    }
                                    }
                                },  new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                            }
                        });
                    }
                }
                // Amazon in-app purchasing
                if (UpdateManager.storeType == 1) {
                    PurchasingService.purchase(productId);
                }
            }
        });
        return convertView;
    }

    static class ViewHolder {
        TextView titleView;
        TextView descriptionView;
        Button buyButton;
    }
}
