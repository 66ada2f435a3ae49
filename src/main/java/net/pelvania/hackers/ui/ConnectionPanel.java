/*
 * Drives the connection screen: a bounce list of IPs whose last entry is the target, a list of
 * stored IPs, a view of the player's own connection log, and a whois console that can save a
 * looked-up IP. The stored IPs live in the "ip_history" string preference as one JSON object keyed
 * by IP, and each value is an object with fields such as ip, title, risk, lastHack and lastRep.
 * The constructor wires the screen's buttons and builds two IpListAdapter instances from one
 * class, which render differently by mode, plus a LogAdapter. Server calls go through
 * ApiClient.send and finish in JsonValidator callbacks that dismiss progress dialogs and update
 * the adapters. Several handlers (search, a failed connect, long-click delete, whois add) each
 * re-read, edit and write back that preference, and loadHistory rebuilds the history list from it
 * whenever the panel is shown.
 */
package net.pelvania.hackers.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.content.ContextCompat;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.pelvania.hackers.App;
import net.pelvania.hackers.Modules.services.TcpClient.ApiClient;
import net.pelvania.hackers.R;
import net.pelvania.hackers.adapters.LogAdapter;
import net.pelvania.hackers.commandCenter;
import net.pelvania.hackers.dialogs.AppInputDialog;
import net.pelvania.hackers.util.AppUtils;
import net.pelvania.hackers.util.Dialogs;
import net.pelvania.hackers.util.SoundPlayer;
import net.pelvania.hackers.util.UpdateManager;
import net.pelvania.hackers.util.callbacks.JsonValidator;
import net.pelvania.hackers.util.filters.FilterHolder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConnectionPanel {

    /**
     * Static, yet the constructor sets it through this; each new panel replaces it for every
     * instance, and the adapters use it for colors.
     */
    private static Activity activity ;
    private final LinearLayout connectionFrame;
    /**
     * Widget from the connection package that is built on the same frame.
     */
    private net.pelvania.hackers.connection.ConnectionPanel connectionWidget;
    /**
     * Mode 0 adapter: the ordered IPs that a connect request tunnels through.
     */
    private IpListAdapter bounceAdapter;
    /**
     * Mode 1 adapter: the stored IPs, or the search results taken from them.
     */
    public IpListAdapter historyAdapter;
    public LogAdapter logAdapter;
    /**
     * Static handle to the most recently built panel, set first thing in the constructor.
     */
    public static ConnectionPanel instance;
    /**
     * Shows the bounce count; setList rewrites it after each add or remove.
     */
    private TextView totalBounceText;
    public ProgressBar progressBar;

    public ConnectionPanel(Activity hostActivity) {

        instance = this;

        // This runs after field initializers, so levelNames already holds its ten slots; the index
        // is the risk value from the server, and history rows and whois output read it directly,
        // so risk must fall in 0..9.
        levelNames[0] = "None";
        levelNames[1] = "Level 1 | Very Low";
        levelNames[2] = "Level 2 | Low";
        levelNames[3] = "Level 3 | Regular";
        levelNames[4] = "Level 4 | Target is possibly a Hacker";
        levelNames[5] = "Level 5 | Possible: Be tracked";
        levelNames[6] = "Level 6 | Possible: Public bounty on tracking you";
        levelNames[7] = "Level 7 | Possible: Tracked by FBI";
        levelNames[8] = "Level 8 | Actively tracked by FBI";
        levelNames[9] = "Level 9 | FBI Most wanted, Tracked by everyone";

        this.activity = hostActivity;
        this.connectionFrame = (LinearLayout) activity.findViewById(R.id.frame_connection);
        this.connectionWidget = new net.pelvania.hackers.connection.ConnectionPanel(connectionFrame);

        final LinearLayout logListLayout = (LinearLayout) connectionFrame.findViewById(R.id.layout_log_list);
        ListView logList = (ListView) connectionFrame.findViewById(R.id.log_list);

        //=== view references + assign
        Button connectButton = (Button) connectionFrame.findViewById(R.id.connections_connect);
        Button firewallButton = (Button) connectionFrame.findViewById(R.id.connection_firewall);
        Button closeButton = (Button) connectionFrame.findViewById(R.id.btn_close2);

        totalBounceText = (TextView) connectionFrame.findViewById(R.id.totalBounceIps);

        progressBar = (ProgressBar) connectionFrame.findViewById(R.id.general_progress);
        progressBar.setProgress(0);

        ImageView addButton = (ImageView) connectionFrame.findViewById(R.id.connections_add);
        ImageView searchButton = (ImageView) connectionFrame.findViewById(R.id.connections_search);

        ImageView pasteButton = (ImageView) connectionFrame.findViewById(R.id.connections_paste);

        final TextView targetInput = (TextView) connectionFrame.findViewById(R.id.connection_new_target);
        // Caps input at 15 characters, which fits a dotted IPv4 address such as 255.255.255.255.
        targetInput.setFilters(new InputFilter[] {FilterHolder.acceptAllFilter, new InputFilter.LengthFilter(15)});

        //== populate lists
        ListView bounceList = (ListView) connectionFrame.findViewById(R.id.bounce_list);
        ListView historyList = (ListView) connectionFrame.findViewById(R.id.ip_history);

        // The int argument picks the row layout in getView: 0 for bounce rows, 1 for history rows.
        bounceAdapter = new IpListAdapter(0);
        historyAdapter = new IpListAdapter(1);
        logAdapter = new LogAdapter(this);
        bounceList.setAdapter(bounceAdapter);
        historyList.setAdapter(historyAdapter);
        logList.setAdapter(logAdapter);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog passes the typed term to this validator as entry's "value" field.
                AppInputDialog.getInstance().show(
                        AppUtils.getResourceString(R.string.tit_search_term),
                        new JsonValidator() {
                            @Override
                            public boolean validate(JSONObject entry) {

                                // The search runs on the saved preference, not on what the list
                                // shows now, so each search starts from every stored IP.
                                String old_ip_list = AppUtils.getStringPref("ip_history", App.getInstance().getAppContext());
                                JSONObject ipList = null;
                                try {
                                    // An empty preference means nothing is stored yet; the list is
                                    // left as it is.
                                    if(!old_ip_list.equals("")){
                                        ipList = new JSONObject(old_ip_list);

                                        JSONObject results = new JSONObject();


                                        // Case-insensitive substring match on title; for example
                                        // the term "bank" matches "Central Bank".
                                        Iterator<String> it = ipList.keys();
                                        while(it.hasNext()){
                                            String key = it.next();
                                            JSONObject v = null;
                                            try {
                                                v = ipList.getJSONObject(key);
                                                // A value that is not a JSON object is skipped by
                                                // the inner catch, so one bad entry does not stop
                                                // the search.
                                                if(v.optString("title").toLowerCase().contains(entry.optString("value").toLowerCase())){
                                                    results.put(v.optString("title"), v);
                                                }
                                            } catch (JSONException e) {
                                            }

                                        }

                                        // Results are keyed by title, not IP, so two matches with
                                        // the same title show as one row, the later one kept.
                                        historyAdapter.setHistory(results);
                                    }


                                } catch (JSONException e) {

                                }

                                return false;
                            }
                        }
                );
            }
        });

        firewallButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The Cancel button only closes this dialog; the request is not stopped, and its
                // callback still fills and shows the log when the reply comes.
                final ProgressDialog dialog = new ProgressDialog(activity);
                dialog.setTitle("Loading...");
                dialog.setMessage("Loading connections log ...");
                dialog.setCancelable(false);
                dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                //== fetch own connection log
                ApiClient.send("connection", "getOwnLog",
                        null,
                        new JsonValidator() {
                            @Override
                            public boolean validate(JSONObject entry) {
                                dialog.dismiss();
                                try {
                                    // The server sends the log as a JSON array encoded inside the
                                    // "data" string, so it is parsed a second time here.
                                    JSONArray log_data = new JSONArray(entry.optString("data"));
                                    logAdapter.updateItems(log_data);
                                    logListLayout.setVisibility(View.VISIBLE);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                return true;
                            }
                        });

                // Shown after the request is sent; the callback dismisses it when the reply
                // arrives.
                dialog.show();
            }
        });

        //== history
        loadHistory();

        //== actions
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the log panel that the firewall button opened.
                logListLayout.setVisibility(View.GONE);
            }
        });

        pasteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Fills the target field from the clipboard, still subject to the 15-character
                // filter.
                targetInput.setText(AppUtils.getClipboardText());
            }
        });

        connectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The connect request needs at least one IP; an empty bounce list only shows help
                // text.
                if(bounceAdapter.getIps().length() == 0){
                    Dialogs.showAlert(
                            "No IP adresses",
                            "Please select an IP address to connect to."
                            + "\n\nThe more IPs in the bounce list, the longer it takes to track you down!."
                            + "\n\nThe last IP in the list is the target IP. You can press the 'target' button to move the IP to the end of the list."
                            + "\n\nTo add an IP either select it from the 'Stored IPs' or add a new IP below the map and press +"
                    );
                }else{

                    SoundPlayer.playAtVolume(R.raw.misc_modem, 0.01f);
                    //== start anim
                    final ProgressDialog dialog = new ProgressDialog(activity);
                    // Blocks back-press dismissal; only Cancel or the reply closes it.
                    dialog.setTitle("Connecting...");
                    dialog.setMessage("Setting up connection tunnel through bounce nodes ...");
                    dialog.setCancelable(false);
                    dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

                    // The request carries the IPs in list order, so the server receives the target
                    // last.
                    JSONObject ipObject = new JSONObject();
                    try {
                        ipObject.put("ips", bounceAdapter.getIps());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    //== connect through the bounce list
                    ApiClient.send("connection", "connect",
                            ipObject,
                            new JsonValidator() {
                                @Override
                                public boolean validate(JSONObject entry) {
                                    // The reply closes the spinner first, on success or failure.
                                    dialog.dismiss();

                                    try {
                                        // The "data" field is itself a JSON string; status 1 means
                                        // connected, and anything else is handled as a failure
                                        // below.
                                        JSONObject connectData = new JSONObject(entry.optString("data"));
                                        if (connectData.optInt("status") != 1) {
                                            //== update history items
                                            JSONArray badIps = connectData.getJSONArray("lostIps");
                                            for(int r=0;r < badIps.length(); r++){
                                                bounceAdapter.removeIp(badIps.optString(r));
                                            }

                                            // The same lost IPs are also deleted from the saved
                                            // list, whose keys are IPs, and the new list is
                                            // written back before the history view is refreshed.
                                            String old_ip_list = AppUtils.getStringPref("ip_history", App.getInstance().getAppContext());
                                            JSONObject ipList = null;
                                            try {
                                                // With nothing stored, only the bounce list changes.
                                                if(!old_ip_list.equals("")){
                                                    ipList = new JSONObject(old_ip_list);
                                                    for(int r=0;r < badIps.length(); r++){
                                                        ipList.remove(badIps.optString(r));
                                                    }
                                                    AppUtils.setStringPref("ip_history", ipList.toString(), App.getInstance().getAppContext());
                                                    historyAdapter.setHistory(ipList);
                                                }
                                            } catch (JSONException e) {
                                            }
                                            // Shown after the lists are pruned; its text comes
                                            // from the server's "msg" field.
                                            Dialogs.showAlert("Connection failed!", connectData.optString("msg"));
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    return false;
                                }
                            });

                    dialog.show();
                }
            }
        });

        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Opens the whois console for the typed text; the IP reaches the saved list only
                // through the console's add button.
                showWhois(targetInput.getText().toString());
            }
        });


    }

    /**
     * One adapter class serves both lists; entries maps row index to a JSON object, and every
     * change rebuilds the map so the keys stay 0..size-1.
     */
    public class IpListAdapter extends BaseAdapter{

        /**
         * Keys must run from 0 to size-1 with no gaps, because the loops read entries.get(i) for i
         * below size().
         */
        private Map<Integer,JSONObject> entries = new HashMap<>();
        /**
         * 1 renders history rows; any other value renders bounce rows.
         */
        private int mode = 0;
        private int extra = 0;

        public IpListAdapter(int mode){
            this.mode = mode;
        }

        /**
         * Builds a fresh array in row order that leaves out each entry with the given ip.
         */
        private JSONArray withoutIp(String ip){

            JSONArray filtered = new JSONArray();
            for(int i =0;i<entries.size();i++){
                JSONObject entry = entries.get(i);
                if(!entry.optString("ip").equals(ip)){
                    filtered.put(entry);
                }
            }
            return filtered;
        }

        /**
         * Matches by the "ip" field only, so a different object for the same IP counts as a
         * duplicate.
         */
        private JSONArray withoutEntry(JSONObject target){

            JSONArray filtered = new JSONArray();
            for(int i =0;i<entries.size();i++){
                JSONObject entry = entries.get(i);
                if(!entry.optString("ip").equals(target.optString("ip"))){
                    filtered.put(entry);
                }
            }
            return filtered;
        }

        /**
         * Rebuilds the map from the array in order; an element that is not an object is logged and
         * skipped, and using size() as the next key keeps the indexes dense.
         */
        private void setEntries(JSONArray list){
            entries.clear();

            for(int i =0;i<list.length();i++){

                try {
                    // With input [A, 5, B], element 5 fails, A gets key 0 and B gets key 1.
                    entries.put(entries.size(), list.getJSONObject(i));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * The row order follows the JSON object's key iteration, not the order in which IPs were
         * saved.
         */
        private void setEntriesFromObject(JSONObject ipList){
            entries.clear();
            Iterator<String> it = ipList.keys();
            while(it.hasNext()){
                String key = it.next();
                JSONObject v = null;
                try {
                    v = ipList.getJSONObject(key);
                    entries.put(entries.size(), v);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }

        /**
         * Rows are recycled through the ViewHolder tag; listeners and colors are set again on each
         * call so a reused row never keeps another row's state.
         */
        public View getBounceView(final int rowId, View convertView, ViewGroup parent){

            ViewHolder holder = new ViewHolder();

            // Reads the row's data before the view is inflated or reused.
            final String ip = this.getEntry(rowId).optString("ip");
            final String title = this.getEntry(rowId).optString("title");
            final String coordx = this.getEntry(rowId).optString("coordx");
            final String coordy = this.getEntry(rowId).optString("coordy");
            String color = getEntry(rowId).optString("color");
            getEntry(rowId).optString("color");

            if (convertView == null) {
                LayoutInflater li = (LayoutInflater) App.getInstance().getAppContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = li.inflate(R.layout.connections_bounce_item, null);

                holder.ipText = (TextView) convertView.findViewById(R.id.list_ip);
                holder.targetNameText = (TextView) convertView.findViewById(R.id.list_target_name);
                holder.deleteButton = (ImageView) convertView.findViewById(R.id.bounce_delete);
                holder.targetButton = (ImageView) convertView.findViewById(R.id.bounce_target);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Delete removes every entry with this row's IP, then rebuilds the list.
            holder.deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    removeEntry(getEntry(rowId));
                }
            });

            // addEntry takes the IP out and appends it, so this row becomes the last one and so
            // the target; for example [A, B, C] with A's button pressed becomes [B, C, A].
            holder.targetButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    addEntry(getEntry(rowId));
                    Toast.makeText(App.getInstance().getCurrentActivity(),"Target Assigned!", Toast.LENGTH_SHORT).show();
                }
            });

            holder.ipText.setText(ip);
            holder.targetNameText.setText(title);

            // With three entries, row 2 gets the target background and no target button, and rows
            // 0 and 1 get the reverse.
            if(rowId == getCount()-1){
                //== last entry is always the target IP, anything before it are bounce nodes.
                holder.targetButton.setVisibility(View.GONE);
                // Both branches set the background, since a recycled row may have been the target
                // before.
                convertView.setBackgroundColor(ContextCompat.getColor(activity, R.color.colorSelectedTargetBackground));
            }else{
                holder.targetButton.setVisibility(View.VISIBLE);
                convertView.setBackgroundColor(ContextCompat.getColor(activity, R.color.transparent));
            }

            //== mark guild member IPs
            if(UpdateManager.isGuildMemberIp(ip)){
                // Guild member IPs get the error color; all others get the normal color, which
                // resets recycled rows.
                holder.ipText.setTextColor(AppUtils.getColor(R.color.colorTextError));
            }else{
                holder.ipText.setTextColor(AppUtils.getColor(R.color.btnSelected));
            }

            return convertView;
        }

        /**
         * Draws a stored IP with title, risk level and status marks; taps copy the IP, the add
         * button sends it to the bounce list, and a long press deletes it.
         */
        public View getHistoryView(final int rowId, View convertView, ViewGroup parent){

            ViewHolder holder = new ViewHolder();

            final String ip = this.getEntry(rowId).optString("ip");
            final String title = this.getEntry(rowId).optString("title");
            final String coordx = this.getEntry(rowId).optString("coordx");
            final String coordy = this.getEntry(rowId).optString("coordy");
            String color = getEntry(rowId).optString("color");
            // lastHack is in seconds, to compare against AppUtils.nowSeconds.
            long lastHack = getEntry(rowId).optLong("lastHack");
            String lastRep = getEntry(rowId).optString("lastRep");
            // optInt gives 0 ("None") when risk is missing.
            int risk = getEntry(rowId).optInt("risk");

            if (convertView == null) {
                LayoutInflater li = (LayoutInflater) App.getInstance().getAppContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = li.inflate(R.layout.connections_history_item, null);

                holder.ipText = (TextView) convertView.findViewById(R.id.list_ip);
                holder.targetNameText = (TextView) convertView.findViewById(R.id.list_target_name);
                holder.riskText = (TextView) convertView.findViewById(R.id.list_target_risk);
                holder.deleteButton = (ImageView) convertView.findViewById(R.id.bounce_delete);
                holder.addButton = (ImageView) convertView.findViewById(R.id.bounce_add);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Adds the row to the bounce list as the new target, or moves it to the end if it is
            // already there.
            holder.addButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    bounceAdapter.addEntry(getEntry(rowId));
                }
            });

            holder.ipText.setText(ip);
            holder.targetNameText.setText(title);
            // setText here resets any suffix that append added to a recycled row earlier.
            holder.riskText.setText(levelNames[risk]);

            // IP, title and risk text all copy the same IP to the clipboard.
            holder.ipText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppUtils.copyToClipboard(ip, "Target");
                    Toast.makeText(App.getInstance().getCurrentActivity(),AppUtils.getResourceString(R.string.txt_copied_to_clip), Toast.LENGTH_SHORT).show();
                }
            });

            holder.targetNameText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppUtils.copyToClipboard(ip, "Target");
                    Toast.makeText(App.getInstance().getCurrentActivity(),AppUtils.getResourceString(R.string.txt_copied_to_clip), Toast.LENGTH_SHORT).show();
                }
            });

            holder.riskText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppUtils.copyToClipboard(ip, "Target");
                    Toast.makeText(App.getInstance().getCurrentActivity(),AppUtils.getResourceString(R.string.txt_copied_to_clip), Toast.LENGTH_SHORT).show();
                }
            });

            //== mark guild member IPs
            if(UpdateManager.isGuildMemberIp(ip)){
                // Guild members are flagged first, and their hacked and Rep marks are not shown.
                holder.ipText.setTextColor(AppUtils.getColor(R.color.colorTextError));
                holder.ipText.append(" "+ AppUtils.getResourceString(R.string.info_guild_member));
            }else{
                holder.ipText.setTextColor(AppUtils.getColor(R.color.btnSelected));
                //== ip is recently hacked
                if(lastHack > AppUtils.nowSeconds() - 3600){
                    // Counts as recently hacked if the last hack was within the past hour: with
                    // now at 10000, a lastHack of 7000 is above 6400 and is marked.
                    holder.ipText.setTextColor(AppUtils.getColor(R.color.IPHacked));
                    holder.ipText.append(" "+AppUtils.getResourceString(R.string.info_hacked_already));
                }
                // A rep of "0" or missing shows nothing; any other value is added to the title,
                // for example " [12 Rep]".
                if(lastRep.equals("0") || lastRep.equals("")){

                }else{
                    holder.targetNameText.append(" [" + lastRep + " Rep]");
                }
            }

            // A long press deletes the IP from the saved preference and reloads this adapter from
            // the edited object.
            convertView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {

                    // The delete is keyed by the row's IP, since the saved object uses IPs as
                    // keys.
                    String old_ip_list = AppUtils.getStringPref("ip_history", App.getInstance().getAppContext());
                    JSONObject ipList = null;
                    try {
                        // With nothing stored, nothing happens and no toast is shown.
                        if(!old_ip_list.equals("")){
                            ipList = new JSONObject(old_ip_list);
                            ipList.remove(ip);
                            setHistory(ipList);
                            // The list is refreshed before the preference is written back.
                            AppUtils.setStringPref("ip_history", ipList.toString(), App.getInstance().getAppContext());
                            Toast.makeText(App.getInstance().getCurrentActivity(),"IP deleted", Toast.LENGTH_SHORT).show();
                        }

                    } catch (JSONException e) {
                        //== reset the database if corrupted
                        AppUtils.setStringPref("ip_history", "", App.getInstance().getAppContext());
                        // If the saved string cannot be parsed, the preference is cleared to an
                        // empty string, so the next load shows no IPs.
                        Toast.makeText(App.getInstance().getCurrentActivity(),"IPs database corrupted. Database has been truncated!", Toast.LENGTH_SHORT).show();
                        e.printStackTrace();
                    }

                    return false;
                }
            });

            return convertView;
        }



        /**
         * Returns the IP strings in row order, so the last element is the target.
         */
        public JSONArray getIps() {
            JSONArray ipList = new JSONArray();
            for(int i = 0; i < entries.size(); i++){
                ipList.put(entries.get(i).optString("ip"));
            }
            return ipList;
        }

        /**
         * Returns null for a position with no key.
         */
        public JSONObject getEntry(int position){
            return entries.get(position);
        }

        /**
         * The removal is done first, so an IP that is already listed is moved to the end rather
         * than added twice.
         */
        public void addEntry(JSONObject newEntry){
            JSONArray filtered = this.withoutEntry(newEntry);
            filtered.put(newEntry);
            // setList also rewrites the bounce count label, whichever adapter calls it.
            setList(filtered);
        }

        /**
         * Removes by the entry's IP, not by object identity.
         */
        public void removeEntry(JSONObject entry){
            JSONArray filtered = this.withoutEntry(entry);
            setList(filtered);
        }

        /**
         * Used for server-reported IPs that are only known as strings.
         */
        public void removeIp(String ip){
            JSONArray filtered = this.withoutIp(ip);
            setList(filtered);
        }

        /**
         * Replaces the entries, updates the count label with the new length, and redraws the list.
         */
        public void setList(JSONArray filtered) {
            setEntries(filtered);

            // For example, three entries give "Bounce IPs: (3)".
            totalBounceText.setText("Bounce IPs: (" + String.valueOf(filtered.length()) + ")");
            notifyDataSetChanged();
        }

        /**
         * Loads rows from an object keyed by IP or title; unlike setList it leaves the bounce
         * count alone.
         */
        public void setHistory(JSONObject history) {
            setEntriesFromObject(history);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return this.entries.size();
        }

        @Override
        public Object getItem(int i) {
            return this.getEntry(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // The mode set in the constructor decides which row builder runs.
            if(mode == 1){
                return getHistoryView(position, convertView, parent);
            }else {
                return getBounceView(position, convertView, parent);
            }
        }
    }



    /**
     * Parse failures are only logged, leaving the history list as it was.
     */
    private void loadHistory() {
        String old_ip_list = AppUtils.getStringPref("ip_history", App.getInstance().getAppContext());
        JSONObject ipList = null;
        try {
            // An empty preference leaves the current rows in place.
            if(!old_ip_list.equals("")){
                ipList = new JSONObject(old_ip_list);
                historyAdapter.setHistory(ipList);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reloads from the preference on each show, so saves made elsewhere appear.
     */
    public void show() {
        connectionFrame.setVisibility(View.VISIBLE);
        loadHistory();
    }

    /**
     * Opens a console-style dialog, asks the server for info on the IP, and offers to save the
     * result to the stored IPs if the lookup succeeds.
     */
    public void showWhois(String ip){
        //== launch victims info
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
        // The layout is inflated without a parent because the dialog owns it.
        LayoutInflater inflater = activity.getLayoutInflater();
        View dialogRoot = inflater.inflate(R.layout.whois_layout, null);
        dialogBuilder.setView(dialogRoot);
        // Listeners and text are set after create, through views inside the dialog.
        final AlertDialog dialog = dialogBuilder.create();

        final TextView whoisText = (TextView) dialogRoot.findViewById(R.id.whois);
        Button doneButton = (Button) dialogRoot.findViewById(R.id.whois_done);
        final Button addToListButton = (Button) dialogRoot.findViewById(R.id.whois_add_to_list);

        dialog.setTitle("Console");

        // The dialog is shown before the request is sent, so the console text appears at once.
        UpdateManager.showDialog(dialog);

        // Hidden until the server reports a positive result.
        addToListButton.setVisibility(View.GONE);

        // Appends to any text the layout already has, so the console reads as a log.
        whoisText.setText(whoisText.getText().toString()
                + "root@localhost:~$ IPINFO -t "+ip+"\n.. Sending Request, Please wait ...\n\n");

        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // Saves the last lookup result held in ipInfo under its "ip" value, creating the saved
        // object if nothing is stored yet.
        addToListButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the preference again on click, so saves made while the dialog was open are
                // kept.
                String old_ip_list = AppUtils.getStringPref("ip_history", App.getInstance().getAppContext());
                JSONObject ipList = null;
                try {
                    // An empty preference starts a new object instead of failing to parse.
                    if(old_ip_list.equals("")){
                        ipList = new JSONObject();
                    }else {
                        ipList = new JSONObject(old_ip_list);
                    }
                    // Saving an IP that is already stored replaces its old data.
                    ipList.put(ipInfo.optString("ip"), ipInfo);
                    AppUtils.setStringPref("ip_history", ipList.toString(), commandCenter.getInstance());
                    // The tutorial flag is empty only before the first save; it is set to "1" and
                    // the main screen is prepared once.
                    if (AppUtils.getStringPref("tutorial_add_ip", commandCenter.getInstance()).equals("")) {
                        //== first time adding an ip
                        AppUtils.setStringPref("tutorial_add_ip", "1", commandCenter.getInstance());
                        commandCenter.getInstance().prepareScreen();
                    }

                } catch (JSONException e) {
                    //== reset the database if corrupted
                    AppUtils.setStringPref("ip_history", "", App.getInstance().getAppContext());
                    Toast.makeText(App.getInstance().getCurrentActivity(),"IPs database corrupted. Database has been truncated!", Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
                // The dialog closes even after a parse failure, and the history is reloaded from
                // whatever is now stored.
                dialog.dismiss();
                loadHistory();
            }
        });


        // The request carries only the IP typed by the user.
        JSONObject request = new JSONObject();
        try {
            request.put("ip", ip);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ApiClient.send("connection", "getIPinfo",
                request,
                new  JsonValidator() {
                    @Override
                    public boolean validate(JSONObject entry) {

                        // Starts empty, so if the reply cannot be parsed, "message" reads as empty
                        // and "result" as 0, and the add button stays hidden.
                        JSONObject info = new JSONObject();
                        try {
                            info = new JSONObject(entry.optString("data"));
                            // A second, separate copy kept in the field for the add button, so the
                            // edits below do not touch info.
                            ipInfo = new JSONObject(entry.optString("data"));
                            // The server's message is display text; it is removed so it is not
                            // stored with the saved IP.
                            ipInfo.remove("message");

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // The message is printed between star lines before the details.
                        whoisText.setText(whoisText.getText().toString() + "\n*******************************\n"
                                + info.optString("message")
                                + "\n*******************************\n");

                        // Details are shown only for a result above 0; otherwise the console shows
                        // only the message.
                        if(info.optInt("result") > 0){

                            // The risk read from the server indexes levelNames, so it must be
                            // 0..9.
                            whoisText.setText(

                                    whoisText.getText().toString()
                                            + "Target name: " + info.optString("title")
                                            + "\nLongitude: " + info.optString("coordx")
                                            + "\nLatitude: " + info.optString("coordy")
                                            + "\nRisk: " + levelNames[ info.optInt("risk") ]
                                            + "\n"+ info.optString("extra")
                                            + "\n*******************************"
                            );

                            // The add button appears only after details were shown, so ipInfo then
                            // holds this lookup's data.
                            addToListButton.setVisibility(View.VISIBLE);

                        }

                        return true;
                    }
                });
    }

    /**
     * Caches row child views in the row's tag; a field stays null when that row layout does not
     * use it.
     */
    static class ViewHolder {
        TextView ipText;
        TextView targetNameText;
        TextView riskText;
        ImageView deleteButton;
        ImageView targetButton;
        ImageView addButton;
    }

    /**
     * Indexed by risk level 0..9 and filled in the constructor.
     */
    private String[] levelNames = new String[10];
    /**
     * Holds the latest whois reply without its message; the add button saves it.
     */
    private JSONObject ipInfo = new JSONObject();
    private int count = 0;



}
