/*
 * Backs the connection-log list with a JSON array of entries and renders each row's source IP,
 * message, time and direct-or-bounce label. updateItems swaps in a new array and refreshes the
 * list. Each row has three actions: a whois lookup through the owning ConnectionPanel, a deleteLog
 * request for the row's id, and copying the IP to the clipboard. The server's reply to a delete is
 * parsed as the new array and fed back through panel.logAdapter.updateItems, so the list then
 * shows whatever log the server returned.
 */
package net.pelvania.hackers.adapters;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import net.pelvania.hackers.App;
import net.pelvania.hackers.R;
import net.pelvania.hackers.Modules.services.TcpClient;
import net.pelvania.hackers.ui.ConnectionPanel;
import net.pelvania.hackers.util.AppUtils;
import net.pelvania.hackers.util.callbacks.JsonValidator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LogAdapter extends BaseAdapter {
    private ConnectionPanel panel;
    /**
     * Stays null until the first updateItems call, so getCount reports 0 before any data arrives.
     */
    private JSONArray items;

    public LogAdapter(ConnectionPanel panel) {
        this.panel = panel;
    }

    private void setItems(JSONArray items) {
        this.items = items;
    }

    /**
     * Returns null when the index is outside the array or the element is not an object, because
     * the JSONException is swallowed.
     */
    public JSONObject getEntry(int i) {
        JSONObject entry = null;
        try {
            entry = this.items.getJSONObject(i);
        } catch (JSONException e) {
        }
        return entry;
    }

    /**
     * Replaces the whole array and then calls notifyDataSetChanged, which makes the list ask again
     * for getCount and getView.
     */
    public void updateItems(JSONArray data) {
        setItems(data);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.length();
    }

    @Override
    public Object getItem(int i) {
        return getEntry(i);
    }

    @Override
    public long getItemId(int i) {
        // The row position doubles as the id, so an id names a different entry once the array is
        // replaced.
        return i;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ViewHolder holder = new ViewHolder();
        // optInt and optString yield 0 and an empty string for missing keys, so a sparse entry
        // still renders.
        final int id = getEntry(position).optInt("id");
        final String srcIp = getEntry(position).optString("src_ip");
        final int direct = getEntry(position).optInt("direct");
        String message = getEntry(position).optString("msg");
        int timestamp = getEntry(position).optInt("ts");
        // Only a freshly inflated row looks up its child views; a recycled row brings them back
        // through the holder stored in its tag.
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) App.getInstance().getAppContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate (R.layout.log_item, null);
            holder.ipView = (TextView) view.findViewById(R.id.log_item_ip);
            holder.contypeView = (TextView) view.findViewById(R.id.log_item_contype);
            holder.msgView = (TextView) view.findViewById(R.id.log_item_msg);
            holder.timeView = (TextView) view.findViewById(R.id.log_item_time);

            holder.addView = (ImageView) view.findViewById(R.id.log_item_add);
            holder.deleteView = (ImageView) view.findViewById(R.id.log_item_del);

            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        // The ts field holds seconds. The 1000L forces long arithmetic: ts 3,000,000 gives
        // 3,000,000,000 ms, which is above int's 2,147,483,647.
        Date date = new Date(timestamp * 1000L);
        // Gives day/month and a 12-hour time with an AM/PM marker but no year, in the device's
        // default locale and time zone.
        DateFormat format = new SimpleDateFormat("dd/MM hh:mm a");

        holder.ipView.setText(srcIp);
        holder.msgView.setText(message);
        holder.timeView.setText(format.format(date));
        // Only the value 1 counts as Direct; any other value, including 0 from a missing key, is
        // shown as Bounce.
        if (direct == 1) {
            holder.contypeView.setText("Direct");
            holder.contypeView.setTextColor(ContextCompat.getColor(App.getInstance().getCurrentActivity(), R.color.colorTextError));
        } else {
            holder.contypeView.setText("Bounce");
            holder.contypeView.setTextColor(ContextCompat.getColor(App.getInstance().getCurrentActivity(), R.color.colorValueText));
        }

        // Listeners are set again on every getView call, so a recycled row acts on the entry it
        // now shows rather than the one it was built for.
        holder.addView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                panel.showWhois(srcIp);
            }
        });

        holder.deleteView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final ProgressDialog dialog = new ProgressDialog(App.getInstance().getCurrentActivity());
                dialog.setTitle("Deleting...");
                dialog.setMessage("Deleting log ...");
                dialog.setCancelable(false);
                dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                // Cancel only closes the spinner; it does not withdraw the request already sent.
                dialog.setButton(dialog.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });

                // Builds the body {"ids":[id]}, a one-element array holding this row's id.
                JSONObject packetParams = new JSONObject();
                JSONArray ids = new JSONArray();
                try {
                    ids.put(id);
                    packetParams.put("ids", ids);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                TcpClient.gameClient.sendRequest("connection", "deleteLog", packetParams, new JsonValidator() {
                    @Override
                    public boolean validate(JSONObject response) {
                        dialog.dismiss();
                        try {
                            // The reply's data field is a string of JSON. If it fails to parse,
                            // the error is printed and the list keeps its old contents.
                            JSONArray data = new JSONArray(response.optString("data"));
                            panel.logAdapter.updateItems(data);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        return true;
                    }
                });
                dialog.show();
            }
        });

        // Tapping the IP text copies it and confirms with a short toast.
        holder.ipView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppUtils.copyToClipboard(srcIp, "Target");
                Toast.makeText(App.getInstance().getCurrentActivity(), AppUtils.getResourceString(R.string.txt_copied_to_clip), Toast.LENGTH_SHORT).show();
            }
        });
        return view;
    }

    /**
     * Caches a row's child views in the row's tag so recycled rows skip findViewById.
     */
    static class ViewHolder {
        TextView ipView;
        TextView msgView;
        TextView timeView;
        TextView contypeView;

        ImageView addView;
        ImageView deleteView;
    }

}
