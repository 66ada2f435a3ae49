package net.pelvania.hackers.adapters;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Iterator;

import net.pelvania.hackers.App;
import net.pelvania.hackers.R;
import net.pelvania.hackers.Modules.services.TcpClient;
import net.pelvania.hackers.connection.ConnectionPanel;
import net.pelvania.hackers.util.callbacks.JsonValidator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Edits one database row. keys fixes the row order when the row is loaded, and editedData collects
 * the changes that save() sends.
 */
public class DatabaseRowAdapter extends BaseAdapter {
    private JSONArray keys = new JSONArray();
    private JSONObject data = new JSONObject();
    public JSONObject editedData = new JSONObject();
    public int owner = 0;
    public int id = 0;

    private void loadFrom(JSONObject row)
    {
        // id and owner fall back to 0 when absent and are echoed back unchanged by save().
        id = row.optInt("id", 0);
        owner = row.optInt("owner", 0);

        try {
            // Both fields get the same object from getJSONObject, so a change made through
            // editedData also shows in data. A missing or non-object "data" leaves both empty.
            this.data = row.getJSONObject("data");
            editedData = row.getJSONObject("data");
        } catch (JSONException e) {
            this.data = new JSONObject();
            this.editedData = new JSONObject();
        }

        ConnectionPanel.instance.dbRowNameText.setText(row.optString("name"));


        // The key list is a snapshot taken at load time. Deleting a field later removes it from
        // editedData only, so the row count stays the same.
        JSONArray nKeys = new JSONArray();
        for (Iterator<String> iter = this.data.keys(); iter.hasNext();) {
            String key = iter.next();
            nKeys.put(key);
        }
        this.keys = nKeys;
    }

    public String getKey(int index)
    {
        // optString yields an empty string for an index out of range.
        return keys.optString(index);
    }

    public void save() {
        JSONObject request = new JSONObject();
        try {
            request.put("id", id);
            request.put("owner", owner);
            request.put("data", editedData);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // After the server answers, the panel re-runs its database search so the list shows the
        // saved state.
        TcpClient.gameClient.request("db", "set", request, new JsonValidator() {
            @Override
            public boolean validate(JSONObject response) {
                ConnectionPanel.instance.searchDb();
                return false;
            }
        });
    }

    public void setData(JSONObject data) {
        loadFrom(data);
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return keys == null ? 0 : keys.length();
    }

    @Override
    public Object getItem(int position) {
        return getKey(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder = new ViewHolder();
        final String key = getKey(position);
        final String value = data.optString(getKey(position));

        if (convertView == null) {
            LayoutInflater inflator = (LayoutInflater) App.getInstance().getAppContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflator.inflate(R.layout.database_row_item, null);

            holder.keyView = (TextView) convertView.findViewById(R.id.db_row_key);
            holder.valueView = (EditText) convertView.findViewById(R.id.db_row_val);
            holder.deleteView = (ImageView) convertView.findViewById(R.id.img_delete);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.keyView.setText(key);
        // A recycled row still holds the watcher of the key it showed before; it goes first, so
        // the new text is not written under the old key.
        holder.valueView.removeTextChangedListener(holder.watcher);
        holder.valueView.setText(value);
        // A row deleted earlier stays hidden, and a recycled hidden view shows again.
        convertView.setVisibility(editedData.has(key) ? View.VISIBLE : View.GONE);
        final ViewHolder finalHolder = holder;
        holder.watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                try {
                    // Every keystroke writes the field's full current text into editedData under
                    // this row's key.
                    editedData.put(key, finalHolder.valueView.getText().toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        };
        holder.valueView.addTextChangedListener(holder.watcher);
        final View v = convertView;
        holder.deleteView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Deleting drops the key from the saved data and hides the row view, and the
                // adapter's count stays the same.
                editedData.remove(key);
                v.setVisibility(View.GONE);
            }
        });
        return convertView;
    }

    static class ViewHolder {
        TextView keyView;
        EditText valueView;
        ImageView deleteView;
        TextWatcher watcher;
    }
}
