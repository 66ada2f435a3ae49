/*
 * Shows shop items one category at a time out of a full JSON array, with buy buttons for up to two
 * prices. setItems stores the full array and selectCategory changes the category, and both rebuild
 * the visible array through filterByCategory, which also refreshes the list. Each buy button asks
 * for confirmation and then sends a purchase request naming the item and a currency: HC for the
 * first price, DASH for the second.
 */
package net.pelvania.hackers.adapters;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import net.pelvania.hackers.App;
import net.pelvania.hackers.Modules.services.TcpClient;
import net.pelvania.hackers.R;
import net.pelvania.hackers.util.DialogUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShopListAdapter extends BaseAdapter {
    /**
     * Starts empty so that getCount and filtering work before setItems is called.
     */
    private JSONArray allItems = new JSONArray();
    private JSONArray visibleItems = new JSONArray();
    /**
     * Kept across setItems calls, so new data is filtered by the category chosen last; it starts
     * on "pkg".
     */
    private String category = "pkg";

    private void filterByCategory(String type)
    {
        // A new array is built each time, since JSONArray offers no clear; items keep their order
        // from allItems.
        visibleItems = new JSONArray();

        for(int i = 0; i < allItems.length(); i++)
        {
            JSONObject item = allItems.optJSONObject(i);
            // Only exact matches of "cat" pass; an item without "cat" yields an empty string and
            // is never shown.
            if (item.optString("cat").equals(type)) {
                visibleItems.put(item);
            }
        }

        notifyDataSetChanged();
    }

    public JSONObject getItemAt(int i)
    {
        // optJSONObject returns null for a position outside the visible array instead of throwing.
        return visibleItems.optJSONObject(i);
    }

    public void setItems(JSONArray items)
    {
        allItems = items;

        filterByCategory(category);
    }

    /**
     * Maps a tab index to a category, for example 2 to virus; any index outside 0 to 4 keeps the
     * current category and just filters again.
     */
    public void selectCategory(int index)
    {
        switch(index)
        {
            case 0:
                category = "pkg";
                break;
            case 1:
                category = "app";
                break;
            case 2:
                category = "virus";
                break;
            case 3:
                category = "hardware";
                break;
            case 4:
                category = "gateway";
                break;
        }

        filterByCategory(category);
    }

    @Override
    public int getCount() {
        return visibleItems.length();
    }

    @Override
    public Object getItem(int position) {
        return getItemAt(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        ShopViewHolder holder = new ShopViewHolder();

        // Every field is read with an opt getter, so a missing one becomes an empty string or 0.
        final String itemId = getItemAt(position).optString("id");
        final String name = getItemAt(position).optString("name");
        final String desc = getItemAt(position).optString("desc");
        final String icon = getItemAt(position).optString("icon");

        final int p1 = getItemAt(position).optInt("p1");
        final String p1Name = getItemAt(position).optString("p1_name");
        final int p2 = getItemAt(position).optInt("p2");
        final String p2Name = getItemAt(position).optString("p2_name");

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) App.getInstance().getAppContext().getSystemService
                    (Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.shop_item, null);
            holder.iconView = (ImageView) view.findViewById(R.id.si_icon);
            holder.nameView = (TextView) view.findViewById(R.id.si_name);
            holder.descView = (TextView) view.findViewById(R.id.si_description);
            holder.buyHcButton = (Button) view.findViewById(R.id.si_buy_hc);
            holder.buyDashButton = (Button) view.findViewById(R.id.si_buy_dash);
            view.setTag(holder);
        } else {
            view = convertView;
            holder = (ShopViewHolder) view.getTag();
        }

        holder.nameView.setText(name);
        holder.descView.setText(desc);
        holder.buyHcButton.setText(p1Name);
        holder.buyDashButton.setText(p2Name);

        // A price of 0, which includes a missing price, hides that button; both branches set
        // visibility because rows are recycled.
        if (p2 == 0) { holder.buyDashButton.setVisibility(View.GONE); }
        else { holder.buyDashButton.setVisibility(View.VISIBLE); }

        if (p1 == 0) { holder.buyHcButton.setVisibility(View.GONE); }
        else { holder.buyHcButton.setVisibility(View.VISIBLE); }

        try {
            // Any failure of the icon lookup, such as no entry for the "icon" value, falls back to
            // the unknown-file icon.
            holder.iconView.setImageResource(FileListAdapter.iconByType.get(icon));
        } catch (Exception ex) {
            holder.iconView.setImageResource(R.mipmap.fileicon_unknown);
        }


        // Set on every bind so the dialog and the request use this row's item rather than one the
        // recycled view showed earlier.
        holder.buyHcButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The prompt joins the item name with the "p1_name" text; confirming sends the
                // item id with currency HC.
                DialogUtils.showConfirmDialogWithCancel("Buy item", "Buy " +name+ " for " +p1Name+ "?", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        JSONObject request = new JSONObject();
                        try {
                            request.put("id", itemId);
                            request.put("cur", "HC");
                            // Sent without a callback, so nothing here reacts to the result of the
                            // purchase.
                            TcpClient.ApiClient.send("shop", "buy", request);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                }, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancel only closes the dialog, and no request is sent.
                        dialog.dismiss();
                    }
                });
            }
        });

        holder.buyDashButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogUtils.showConfirmDialogWithCancel("Buy item", "Buy " +name+ " for " +p2Name+ "?", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        JSONObject request = new JSONObject();
                        try {
                            request.put("id", itemId);
                            // Same request as the first button except that the currency is DASH,
                            // tied to the p2 price.
                            request.put("cur", "DASH");
                            TcpClient.ApiClient.send("shop", "buy", request);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
            }
        });

        return view;
    }

    /**
     * Caches the row's views so recycled rows skip findViewById.
     */
    static class ShopViewHolder {
        ImageView iconView;
        TextView nameView;
        TextView descView;
        Button buyHcButton;
        Button buyDashButton;
    }
}
