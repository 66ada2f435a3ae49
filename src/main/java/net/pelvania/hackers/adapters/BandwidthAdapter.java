package net.pelvania.hackers.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import net.pelvania.hackers.App;
import net.pelvania.hackers.R;
import net.pelvania.hackers.util.AppUtils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shows bandwidth entries with their remaining time, the "pre" text and the amount.
 */
public class BandwidthAdapter extends BaseAdapter {
    private JSONArray entries = new JSONArray();

    public JSONObject getEntry(int position) {
        // A null array yields an empty object. An index out of range or a non-object entry yields
        // null from optJSONObject.
        return entries == null ? new JSONObject() : entries.optJSONObject(position);
    }

    /**
     * Accepts null, and the list then shows no rows.
     */
    public void setEntries(JSONArray entries) {
        this.entries = entries;
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return entries == null ? 0 : entries.length();
    }

    @Override
    public Object getItem(int position) {
        return getEntry(position);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = new ViewHolder();
        JSONObject entry = getEntry(position);

        if (convertView == null) {
            LayoutInflater inflator = (LayoutInflater) App.getInstance().getAppContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflator.inflate(R.layout.listitem_bandwidth_item, null);

            holder.guildView = (TextView) convertView.findViewById(R.id.db_bw_guild);
            holder.amountView = (TextView) convertView.findViewById(R.id.db_bw_amount);
            holder.expiresView = (TextView) convertView.findViewById(R.id.db_bw_expires);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Time left in seconds. For example, "till" 1000 at now 400 gives 600. Once "till" has
        // passed, the negative value is passed on unchanged.
        long rem = entry.optLong("till") - AppUtils.nowSeconds();
        holder.expiresView.setText(AppUtils.formatDuration(rem));
        holder.guildView.setText(entry.optString("pre"));


        holder.amountView.setText(AppUtils.getResourceString(R.string.txt_bandwidth, entry.optInt("mbs")));

        return convertView;
    }

    static class ViewHolder {
        TextView guildView;
        TextView amountView;
        TextView expiresView;
    }
}
