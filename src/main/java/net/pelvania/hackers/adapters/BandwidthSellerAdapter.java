package net.pelvania.hackers.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import net.pelvania.hackers.App;
import net.pelvania.hackers.R;
import net.pelvania.hackers.dialogs.GuildSearchDialog;
import net.pelvania.hackers.util.AppUtils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lists bandwidth sellers, and each row's rent button starts a guild search with the seller's "a"
 * value.
 */
public class BandwidthSellerAdapter extends BaseAdapter {
    private JSONArray sellers = new JSONArray();
    public Boolean flag = false;
    public JSONObject getSeller(int position) {
        // A null array yields an empty object. An index out of range or a non-object entry yields
        // null.
        return sellers == null ? new JSONObject() : sellers.optJSONObject(position);
    }

    public void setSellers(JSONArray sellers) {
        this.sellers = sellers;
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return sellers == null ? 0 : sellers.length();
    }

    @Override
    public Object getItem(int position) {
        return getSeller(position);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder = new ViewHolder();
        final JSONObject seller = getSeller(position);

        if (convertView == null) {
            LayoutInflater inflator = (LayoutInflater) App.getInstance().getAppContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflator.inflate(R.layout.listitem_bandwidth_seller, null);

            holder.guildView = (TextView) convertView.findViewById(R.id.db_bw_guild);
            holder.priceView = (TextView) convertView.findViewById(R.id.db_bw_price);
            holder.availView = (TextView) convertView.findViewById(R.id.db_bw_avail);
            holder.rentButton = (Button) convertView.findViewById(R.id.btn_bw_rent);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.guildView.setText(seller.optString("b"));
        holder.priceView.setText(AppUtils.getResourceString(R.string.hcpmb, seller.optInt("d")));
        // Integer division by 10 rounds the "c" amount down. For example, 25 is shown as 2.
        holder.availView.setText(AppUtils.getResourceString(R.string.txt_bandwidth, seller.optInt("c")/10));
        // Set on every bind because views are recycled, so the button always searches for the
        // seller shown in this row.
        holder.rentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                GuildSearchDialog.getInstance().search(seller.optString("a"));
            }
        });
        return convertView;
    }

    static class ViewHolder {
        TextView guildView;
        TextView priceView;
        TextView availView;
        Button  rentButton;
    }
}
