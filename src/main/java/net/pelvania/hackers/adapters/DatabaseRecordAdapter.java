package net.pelvania.hackers.adapters;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Iterator;

import net.pelvania.hackers.App;
import net.pelvania.hackers.R;
import net.pelvania.hackers.connection.ConnectionPanel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the object-valued fields of a JSON object as rows, in the object's key iteration order.
 */
public class DatabaseRecordAdapter extends BaseAdapter {
    private JSONArray records;

    private void setRecords(JSONArray data) {
        records = data;
    }

    /**
     * Returns null when the position is out of range or its entry is not a JSON object.
     */
    public JSONObject getRecord(int position) {
        JSONObject record = null;
        try {
            record = records.getJSONObject(position);
        } catch (JSONException e) {
        }
        return record;
    }

    /**
     * Flattens the object's values into an array and drops keys whose value is not an object. For
     * {"a":{..},"b":5,"c":{..}} that gives two records.
     */
    public void loadRecords(JSONObject data) {
        JSONArray list = new JSONArray();
        for (Iterator<String> iter = data.keys(); iter.hasNext(); ) {
            String key = iter.next();
            try {
                JSONObject node = data.getJSONObject(key);
                list.put(node);
            } catch (JSONException e) {
            }
        }
        setRecords(list);
        this.notifyDataSetChanged();
    }

    /**
     * Loads into the panel's dbRowAdapter, which need not be this instance, and sizes the list
     * to show every row. For example, 3 keys give 390dp, converted to pixels for the current
     * display.
     */
    public void showList(JSONObject data)
    {
        ConnectionPanel.instance.resultList.setAdapter(ConnectionPanel.instance.dbRowAdapter);
        ConnectionPanel.instance.dbRowAdapter.setData(data);
        ConnectionPanel.instance.dbSaveFrame.setVisibility(View.VISIBLE);
        ViewGroup.LayoutParams params = ConnectionPanel.instance.resultList.getLayoutParams();
        params.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, data.length()*130, App.getInstance().getCurrentActivity().getResources().getDisplayMetrics());
        ConnectionPanel.instance.resultList.setLayoutParams(params);
        ConnectionPanel.instance.resultList.setVisibility(View.VISIBLE);
    }

    @Override
    public int getCount() {
        return records == null ? 0 : records.length();
    }

    @Override
    public Object getItem(int position) {
        return getRecord(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder = new ViewHolder();

        int id = getRecord(position).optInt("id");
        final String name = getRecord(position).optString("name");

        if (convertView == null) {
            LayoutInflater inflator = (LayoutInflater) App.getInstance().getAppContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflator.inflate(R.layout.database_recordlist_item, null);

            holder.recordName = (TextView) convertView.findViewById(R.id.db_record_name);
            holder.openButton = (ImageView) convertView.findViewById(R.id.db_record_open);
            holder.deleteButton = (ImageView) convertView.findViewById(R.id.db_record_delete);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.recordName.setText(name);
        // The listener is set again on every bind, so a recycled view always opens the record at
        // its current position.
        holder.openButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opening a record makes its own object-valued fields the rows of the list.
                showList(getRecord(position));
            }
        });
        return convertView;
    }

    static class ViewHolder {
        TextView recordName;
        ImageView openButton;
        ImageView deleteButton;
    }
}
