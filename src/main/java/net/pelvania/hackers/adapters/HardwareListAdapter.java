/*
 * Shows a machine's hardware entries as list rows, each with an icon, its level, a readable label
 * for that level and an optional action button. setItems takes a JSON object whose values are the
 * entries, numbers its keys into positions and refreshes the list, and getView then reads each
 * entry by position. The icon and label tables are static and filled by the constructor, so an
 * adapter must be built before rows can show anything but the fallbacks. Pressing an action button
 * opens a terminal-style dialog, sends the action to the server and appends the server's reply
 * text to that dialog.
 */
package net.pelvania.hackers.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.pelvania.hackers.App;
import net.pelvania.hackers.Modules.services.TcpClient;
import net.pelvania.hackers.R;
import net.pelvania.hackers.util.UpdateManager;
import net.pelvania.hackers.util.callbacks.JsonValidator;

import org.json.JSONException;
import org.json.JSONObject;

public class HardwareListAdapter extends BaseAdapter {
    private JSONObject items;
    /**
     * Maps each list position to a key of items, in the order the JSON object's keys were
     * iterated, because a JSON object has no positions of its own.
     */
    private Map<Integer,String> indexToKey = new HashMap<>();
    /**
     * Keyed by the entry's "n" value and static, so every adapter instance shares it.
     */
    private static Map<String,Integer> typeIcons = new HashMap<>();
    /**
     * The outer key is the "n" value, the inner key is the level string from "l", and the value is
     * the label shown beside the level.
     */
    private static Map<String,Map<String, String>> levelLabelsByType = new HashMap<>();

    /**
     * Refills the static tables; put replaces existing keys, so building a second adapter leaves
     * the same contents rather than adding duplicates.
     */
    public HardwareListAdapter()
    {
        typeIcons.put("CPU", R.mipmap.hardware_cpu);
        typeIcons.put("RAM", R.mipmap.hardware_ram);
        typeIcons.put("NET", R.mipmap.hardware_network);
        typeIcons.put("MINER", R.mipmap.miner);

        // Example: a CPU entry whose "l" is "13" gets the label 1.01 GHz.
        Map<String,String> cpuLabels = new HashMap<>();
        cpuLabels.put("1","60 MHz");
        cpuLabels.put("2","120 MHz");
        cpuLabels.put("3","188 MHz");
        cpuLabels.put("4","230 MHz");
        cpuLabels.put("5","271 MHz");
        cpuLabels.put("6","312 MHz");
        cpuLabels.put("7","473 MHz");
        cpuLabels.put("8","554 MHz");
        cpuLabels.put("9","595 MHz");
        cpuLabels.put("10","691 MHz");
        cpuLabels.put("11","801 MHz");
        cpuLabels.put("12","918 MHz");
        cpuLabels.put("13","1.01 GHz");
        cpuLabels.put("14","1.12 GHz");
        cpuLabels.put("15","1.31 GHz");
        cpuLabels.put("16","1.31 GHz");
        cpuLabels.put("17","1.42 GHz");
        cpuLabels.put("18","1.57 GHz");
        cpuLabels.put("19","1.71 GHz");
        cpuLabels.put("20","1.94 GHz");
        cpuLabels.put("21","2.12 GHz");
        cpuLabels.put("22","2.37 GHz");
        cpuLabels.put("23","2.56 GHz");
        cpuLabels.put("24","Hyper 2.71 GHz");
        cpuLabels.put("25","2 X 2.97 GHz");
        cpuLabels.put("26","4 X 2.27 GHz");
        cpuLabels.put("27","4 X 2.27 GHz");
        cpuLabels.put("28","8 X 2.27 GHz");
        cpuLabels.put("29","8 X 3.27 GHz");
        cpuLabels.put("30","16 X 3.27 GHz");
        cpuLabels.put("31","32 X 3.27 GHz");
        cpuLabels.put("32","64 X 3.27 GHz");
        levelLabelsByType.put("CPU", cpuLabels);

        Map<String,String> netLabels = new HashMap<>();
        netLabels.put("1","16 kbps");
        netLabels.put("2","32 kbps");
        netLabels.put("3","64 kbps");
        netLabels.put("4","128 kbps");
        netLabels.put("5","256 kbps");
        netLabels.put("6","512 kbps");
        netLabels.put("7","1 mbps");
        netLabels.put("8","2 mbps");
        netLabels.put("9","4 mbps");
        netLabels.put("10","8 mbps");
        netLabels.put("11","16 mbps");
        netLabels.put("12","32 mbps");
        netLabels.put("13","64 mbps");
        netLabels.put("14","128 mbps");
        netLabels.put("15","256 mbps");
        netLabels.put("16","512 mbps");
        levelLabelsByType.put("NET", netLabels);

        Map<String,String> ramLabels = new HashMap<>();
        ramLabels.put("1","4 MB");
        ramLabels.put("2","8 MB");
        ramLabels.put("3","16 MB");
        ramLabels.put("4","32 MB");
        ramLabels.put("5","64 MB");
        ramLabels.put("6","128 MB");
        ramLabels.put("7","256 MB");
        ramLabels.put("8","512 MB");
        ramLabels.put("9","1 GB");
        ramLabels.put("10","2 GB");
        ramLabels.put("11","2 GB");
        ramLabels.put("12","4 GB");
        ramLabels.put("13","8 GB");
        ramLabels.put("14","16 GB");
        ramLabels.put("15","32 GB");
        ramLabels.put("16","64 GB");
        ramLabels.put("17","128 GB");
        ramLabels.put("18","256 GB");
        levelLabelsByType.put("RAM", ramLabels);

        Map<String,String> minerLabels = new HashMap<>();
        minerLabels.put("1","4 MHz");
        minerLabels.put("2","8 MHz");
        minerLabels.put("3","16 MHz");
        minerLabels.put("4","32 MHz");
        minerLabels.put("5","64 MHz");
        minerLabels.put("6","128 MHz");
        minerLabels.put("7","256 MHz");
        minerLabels.put("8","512 MHz");
        minerLabels.put("9","1 GHz");
        minerLabels.put("10","2 GHz");
        minerLabels.put("11","4 GHz");
        minerLabels.put("12","6 GHz");
        minerLabels.put("13","8 GHz");
        minerLabels.put("14","10 GHz");
        minerLabels.put("15","12 GHz");
        minerLabels.put("16","16 GHz");
        levelLabelsByType.put("MINER", minerLabels);
    }

    private void loadItems(JSONObject val)
    {
        items = val;
        // Cleared before rebuilding so that positions left over from a larger earlier set do not
        // survive.
        indexToKey.clear();

        Iterator<String> iter = items.keys();
        while(iter.hasNext())
        {
            String key = iter.next();
            // The map's current size is the next free position, so keys get 0, 1, 2 in iteration
            // order; for keys a and b, 0 maps to a and 1 maps to b.
            indexToKey.put(indexToKey.size(), key);
        }
    }

    public JSONObject getEntry(int i)
    {
        JSONObject entry = null;
        try {
            // The exception is swallowed, so entry keeps its initial null when the value under
            // that key is not a JSON object.
            entry = items.getJSONObject(indexToKey.get(i));
        } catch (JSONException e) {
        }
        return entry;
    }

    public void setItems(JSONObject val)
    {
        loadItems(val);
        // Must follow loadItems so the list asks for counts and views only after the new position
        // map exists.
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // Zero until setItems has been called at least once.
        return (items == null ? 0 : indexToKey.size());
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
        // A fresh holder is kept only when a new row is inflated; for a recycled row it is
        // replaced by the one stored in the view's tag.
        HardwareViewHolder holder = new HardwareViewHolder();
        // optString gives an empty string when "funcn" is missing, and that empty string later
        // hides the button.
        final String func = getEntry(position).optString("funcn");
        final String name = getEntry(position).optString("n");

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) App.getInstance().getAppContext().getSystemService
                    (Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.rt_list_hw_item, null);
            holder.icon = (ImageView) view.findViewById(R.id.rth_icon);
            holder.nameView = (TextView) view.findViewById(R.id.rth_name);
            holder.levelView = (TextView) view.findViewById(R.id.rth_lvl);
            holder.levelNameView = (TextView) view.findViewById(R.id.rth_lvl_name);
            holder.actionButton = (Button) view.findViewById(R.id.rth_btn);
            // Storing the holder in the tag lets a recycled row skip the findViewById lookups.
            view.setTag(holder);
        } else {
            view = convertView;
            holder = (HardwareViewHolder) view.getTag();
        }

        holder.nameView.setText(name);
        holder.levelView.setText(getEntry(position).optString("l"));

        try {
            // An unknown "n" makes get return null, and unboxing that null into the int parameter
            // throws, which drops into the CPU icon fallback.
            holder.icon.setImageResource(typeIcons.get(name));
        } catch (Exception e){
            holder.icon.setImageResource(R.mipmap.hardware_cpu);
        }

        try {
            // An unknown "n" returns no inner map, so the chained get throws and the catch shows
            // "Level" with the raw level, for example Level 7.
            holder.levelNameView.setText(levelLabelsByType.get(name).get(getEntry(position).optString("l")));
        } catch (Exception e) {
            holder.levelNameView.setText("Level " + getEntry(position).optString("l"));
        }

        // Rows are recycled, so visibility is set on both branches; otherwise a button hidden or
        // shown for one entry would carry over to the next.
        if (func.equals("")) {
            holder.actionButton.setVisibility(View.GONE);
        }
        else {
            holder.actionButton.setVisibility(View.VISIBLE);
            holder.actionButton.setText(func);
            // A new listener is set on each bind so it captures this row's name and func instead
            // of the values of the row the view showed before.
            holder.actionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The dialog is built on the current activity, not on the application context
                    // used for the row layout.
                    final AlertDialog.Builder builder = new AlertDialog.Builder(App.getInstance().getCurrentActivity());
                    LayoutInflater inflater = App.getInstance().getCurrentActivity().getLayoutInflater();
                    final View whoisView = inflater.inflate(R.layout.whois_layout, null);
                    builder.setView(whoisView);
                    final AlertDialog dialog = builder.create();

                    final TextView outputView = (TextView) whoisView.findViewById(R.id.whois);
                    final Button doneButton = (Button) whoisView.findViewById(R.id.whois_done);
                    final Button addToListButton = (Button) whoisView.findViewById(R.id.whois_add_to_list);

                    dialog.setTitle("Terminal");
                    UpdateManager.showDialog(dialog);

                    addToListButton.setVisibility(View.GONE);
                    // Echoes a shell-like prompt line before any reply arrives; for name CPU and
                    // func x the line reads root@gateway:~$ CPU --x.
                    outputView.setText(outputView.getText().toString() + "root@gateway:~$ " + name + " --" + func + "\n");

                    doneButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });

                    JSONObject request = new JSONObject();
                    try {
                        // Both keys are non-null and both values are strings, so put is not
                        // expected to throw here.
                        request.put("cmd", func);
                        request.put("fn", name);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // The reply's "data" field holds a JSON string that is parsed again; its
                    // "message" is appended as a new line under the prompt, and a parse failure
                    // returns false without changing the output.
                    TcpClient.ApiClient.send("connection", "runRemoteCommand", request, new JsonValidator() {
                        @Override
                        public boolean validate(JSONObject data) {
                            try {
                                JSONObject payload = new JSONObject(data.optString("data"));
                                String output = payload.optString("message");
                                outputView.setText(outputView.getText().toString() + output + "\n");
                            } catch (JSONException e) {
                                e.printStackTrace();
                                return false;
                            }
                            return true;
                        }
                    });
                }
            });
        }

        return view;
    }

    /**
     * Caches the row's child views so each bind only sets values.
     */
    static class HardwareViewHolder {
        ImageView icon;
        TextView nameView;
        TextView levelView;
        TextView levelNameView;
        Button actionButton;
    }
}
