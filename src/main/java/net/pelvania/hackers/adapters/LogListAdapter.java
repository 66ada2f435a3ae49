/*
 * Lists connection log entries from a JSON array, one row per entry with its source address,
 * connection kind, message and time. Each row carries three actions: the add icon opens a whois
 * view for the address, the delete icon asks the server to remove that single entry and reloads
 * the list from the reply, and tapping the row opens the entry through an RtLogsDialog. setEntries
 * replaces the whole array and redraws the list.
 */
package net.pelvania.hackers.adapters;

import android.app.ProgressDialog;
import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import net.pelvania.hackers.App;
import net.pelvania.hackers.Modules.services.TcpClient;
import net.pelvania.hackers.R;
import net.pelvania.hackers.dialogs.RtLogsDialog;
import net.pelvania.hackers.connection.ConnectionPanel;
import net.pelvania.hackers.util.AppUtils;
import net.pelvania.hackers.util.UpdateManager;
import net.pelvania.hackers.util.callbacks.JsonValidator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LogListAdapter extends BaseAdapter {
    private JSONArray entries;
    /**
     * One dialog helper is shared by every row of this adapter.
     */
    private RtLogsDialog logActions = new RtLogsDialog();

    private void storeEntries(JSONArray val)
    {
        entries = val;
    }

    public JSONObject getEntry(int i)
    {
        JSONObject entry = null;
        try {
            // getJSONObject throws for an index out of range or for an element that is not an
            // object, and both cases leave the result null.
            entry = entries.getJSONObject(i);
        } catch (JSONException e) {
        }
        return entry;
    }

    public void setEntries(JSONArray val)
    {
        storeEntries(val);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // Zero before setEntries has been called.
        return (entries == null ? 0 : entries.length());
    }

    @Override
    public Object getItem(int position) {
        return getEntry(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        LogViewHolder holder = new LogViewHolder();
        // optInt falls back to 0 when a field is missing or not a number, so an entry without
        // "direct" shows as Bounce.
        final int id = getEntry(position).optInt("id");
        final String ip = getEntry(position).optString("src_ip");
        final int direct = getEntry(position).optInt("direct");
        final String message = getEntry(position).optString("msg");
        final int ts = getEntry(position).optInt("ts");

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) App.getInstance().getAppContext().getSystemService
                    (Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.log_item, null);
            holder.ipView = (TextView) view.findViewById(R.id.log_item_ip);
            holder.connTypeView = (TextView) view.findViewById(R.id.log_item_contype);
            holder.messageView = (TextView) view.findViewById(R.id.log_item_msg);
            holder.timeView = (TextView) view.findViewById(R.id.log_item_time);
            holder.addButton = (ImageView) view.findViewById(R.id.log_item_add);
            holder.deleteButton = (ImageView) view.findViewById(R.id.log_item_del);
            view.setTag(holder);
        } else {
            view = convertView;
            holder = (LogViewHolder) view.getTag();
        }

        // "ts" is in seconds; the long literal makes the product a long, because a value like
        // 1600000000 times 1000 does not fit in an int.
        Date dateObj = new Date(ts * 1000L);
        // Day/month and a 12-hour clock with AM or PM, without the year; a new formatter is made
        // on each bind.
        DateFormat format = new SimpleDateFormat("dd/MM hh:mm a");
        holder.ipView.setText(ip);
        // Addresses that UpdateManager reports as guild member addresses use the error color and
        // all others use the selected-button color; both branches set a color because the row view
        // is recycled.
        if (UpdateManager.isGuildMemberIp(ip)) {
            holder.ipView.setTextColor(AppUtils.getColor(R.color.colorTextError));
        }
        else {
            holder.ipView.setTextColor(AppUtils.getColor(R.color.btnSelected));
        }
        holder.messageView.setText(message);
        holder.timeView.setText(format.format(dateObj));
        if (direct == 1) {
            holder.connTypeView.setText("Direct");
            holder.connTypeView.setTextColor(ContextCompat.getColor(App.getInstance().getCurrentActivity(), R.color.colorTextError));
        }
        else {
            holder.connTypeView.setText("Bounce");
            holder.connTypeView.setTextColor(ContextCompat.getColor(App.getInstance().getCurrentActivity(), R.color.colorValueText));
        }

        // Listeners are reset on every bind so they capture this row's ip and id rather than those
        // of the entry the recycled view showed before.
        holder.addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This calls the ConnectionPanel in the ui package, while the delete reply below
                // goes to the one imported from the connection package.
                net.pelvania.hackers.ui.ConnectionPanel.instance.showWhois(ip);
            }
        });

        holder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final ProgressDialog dialog = new ProgressDialog(App.getInstance().getCurrentActivity());
                dialog.setTitle("Deleting...");
                dialog.setMessage("Deleting log ...");
                dialog.setCancelable(false);
                dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

                JSONObject request = new JSONObject();
                // The request carries an array of ids, although only this row's id is put in it.
                JSONArray idsArray = new JSONArray();
                try {
                    idsArray.put(id);
                    request.put("ids", idsArray);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                TcpClient.ApiClient.send("connection", "deleteRemoteLog", request, new JsonValidator() {
                    @Override
                    public boolean validate(JSONObject data) {
                        // The spinner is dismissed first, so it closes even when the reply cannot
                        // be parsed.
                        dialog.dismiss();

                        try {
                            // The reply's "data" is a JSON string holding the updated log array,
                            // which replaces the entries of the panel's log adapter.
                            JSONArray entriesArray = new JSONArray(data.optString("data"));
                            ConnectionPanel.instance.logAdapter.setEntries(entriesArray);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        return true;
                    }
                });
                // Shown after the request has been handed to send; the user cannot cancel it, so
                // only the reply callback closes it.
                dialog.show();
            }
        });

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logActions.showEntry(ip, id);
            }
        });

        return view;
    }

    static class LogViewHolder {
        TextView ipView;
        TextView connTypeView;
        TextView messageView;
        TextView timeView;
        ImageView addButton;
        ImageView deleteButton;
    }
}
