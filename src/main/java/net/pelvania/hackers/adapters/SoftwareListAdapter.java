/*
 * Shows a connection's software entries as icons built from a JSON object and, when an icon is
 * tapped, sends a request naming that entry's "aid". The entry whose aid is "_PASSWORD" starts a
 * timed crack instead: once the server answers with a "progress" controller, it loops a sound,
 * fills the login password field with random text every 50 ms and, after the server's number of
 * seconds, requests the remote state and hides the login views. Cleanup callbacks are registered
 * with App and ConnectionPanel so either of them can stop the sound, the text loop and the pending
 * finish step. crackInProgress keeps a second tap from starting another crack while one runs.
 */
package net.pelvania.hackers.adapters;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.pelvania.hackers.App;
import net.pelvania.hackers.Modules.services.TcpClient;
import net.pelvania.hackers.R;
import net.pelvania.hackers.connection.ConnectionPanel;
import net.pelvania.hackers.util.AppUtils;
import net.pelvania.hackers.util.SoundPlayer;
import net.pelvania.hackers.util.callbacks.JsonValidator;
import net.pelvania.hackers.util.callbacks.OnCompleteCallback;

import org.json.JSONException;
import org.json.JSONObject;

public class SoftwareListAdapter extends BaseAdapter {
    private JSONObject items;
    private Map<Integer, String> indexToKey = new HashMap<>();
    /**
     * Keyed by the entry's "icon" value; it is static, so all instances share it and each
     * constructor refills it with the same pairs.
     */
    private static Map<String,Integer> iconsByName = new HashMap<>();
    /**
     * Tokens from App.registerTask and ConnectionPanel.addCallback for the latest crack, kept so
     * the finish step can remove that crack's completion handler.
     */
    public int savedAppToken;
    public int savedUiToken;
    /**
     * True from the first tap on the password icon until the crack completes, its reply fails to
     * parse, or the server answers with another controller.
     */
    public boolean crackInProgress = false;

    public SoftwareListAdapter()
    {
        iconsByName.put("ANTIVIRUS", R.mipmap.antivirus);
        iconsByName.put("FIREWALL", R.mipmap.firewall);
        iconsByName.put("AI", R.mipmap.ai);
        iconsByName.put("TRACE", R.mipmap.trace);
        iconsByName.put("PASSWORD", R.mipmap.password);
        iconsByName.put("ANALIZER", R.mipmap.analyzer);
        iconsByName.put("SCANNER", R.mipmap.fs_scan);
        iconsByName.put("DISRUPTOR", R.mipmap.hardware_disruptor);
    }

    private void loadItems(JSONObject val)
    {
        Iterator<String> iter = val.keys();
        // Cleared so that positions from an earlier, larger set do not remain; the new keys take
        // positions 0, 1, 2 in iteration order.
        indexToKey.clear();

        items = val;

        while(iter.hasNext()) {
            String key = iter.next();
            indexToKey.put(indexToKey.size(), key);
        }
    }

    public JSONObject getEntry(int i)
    {
        JSONObject entry = null;
        try {
            // Prints the stack trace and returns null when the value under the key is not a JSON
            // object.
            entry = items.getJSONObject(indexToKey.get(i));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return entry;
    }

    public void setItems(JSONObject val)
    {
        loadItems(val);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // An empty map, as before any setItems call, gives zero rows.
        return (indexToKey.size());
    }

    @Override
    public Object getItem(int position) {
        return getEntry(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports the id 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        SoftwareViewHolder holder = new SoftwareViewHolder();
        final String appId = getEntry(position).optString("aid");

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) App.getInstance().getAppContext().getSystemService
                    (Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.connections_software_item, null);
            holder.iconView = (ImageView) view.findViewById(R.id.software_i_icon);
            view.setTag(holder);
        } else {
            view = convertView;
            holder = (SoftwareViewHolder) view.getTag();
        }

        // Listeners are swapped on each bind, so a recycled view that showed the password entry
        // loses that listener when it shows another entry.
        if (appId.equals("_PASSWORD")) {
            holder.iconView.setOnClickListener(passwordClickListener);
        }
        else {
            holder.iconView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    JSONObject request = new JSONObject();

                    try {
                        request.put("aid", appId);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Sent with no reply handler here.
                    TcpClient.ApiClient.send("connection", "software", request);
                }
            });
        }


        try {
            // An "icon" value absent from the map makes get return null, and unboxing that null
            // throws, which selects the antivirus icon.
            holder.iconView.setImageResource(iconsByName.get(getEntry(position).optString("icon")));
        } catch (Exception ex) {
            holder.iconView.setImageResource(R.mipmap.antivirus);
        }

        return view;
    }

    /**
     * Starts the crack sequence only when the server answers with controller "progress". Any other
     * controller schedules nothing and lets the password be tapped again.
     */
    private View.OnClickListener passwordClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A second tap while a crack runs is ignored.
            if (crackInProgress) return;

            crackInProgress = true;

            JSONObject request = new JSONObject();

            try {
                request.put("aid", "_PASSWORD");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            TcpClient.ApiClient.send("connection", "software", request, new JsonValidator() {
                @Override
                public boolean validate(JSONObject res) {
                    String controller = res.optString("controller");
                    // new Handler() binds to the Looper of the thread running validate, so that
                    // thread must have one; both runnables then run on it.
                    final Handler handler = new Handler();

                    final Runnable refreshRunnable = new Runnable() {
                        @Override
                        public void run() {
                            // Set password
                            ConnectionPanel.instance.loginPasswordField.setText(AppUtils.randomString(14));
                            // Re-posts itself, so the field keeps changing every 50 ms until the
                            // runnable is removed from the handler.
                            handler.postDelayed(this, 50);
                        }
                    };

                    if (controller.equals("progress")) {
                        try {
                            // "data" is itself a JSON string; a missing "seconds" gives 0, so the
                            // finish step is then posted with no delay.
                            long totalSeconds = new JSONObject(res.getString("data")).optLong("seconds");
                            final int soundId = SoundPlayer.playWithLoop(R.raw.hard_drive_working, 0.4f, -1);

                            // Schedule refresh
                            handler.post(refreshRunnable);

                            ConnectionPanel.instance.generalMsgText.setText("Cracking... Estimated: " +
                                AppUtils.formatDuration(totalSeconds / 10 + totalSeconds));

                            // Called by the finish step and registered with App and
                            // ConnectionPanel, so whichever calls it stops the sound, ends the
                            // text loop and clears the flag.
                            final OnCompleteCallback completionHandler = new OnCompleteCallback() {
                                @Override
                                public void onComplete() {
                                    SoundPlayer.stop(soundId);
                                    handler.removeCallbacks(refreshRunnable);
                                    crackInProgress = false;
                                }
                            };

                            final Runnable finishRunnable = new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(App.getInstance().getCurrentActivity(), "Password Cracked! Logging in...", Toast.LENGTH_SHORT).show();
                                    completionHandler.onComplete();
                                    // The saved tokens remove this crack's completion handler from
                                    // both owners after it has already run on the line above.
                                    App.unregisterTask(savedAppToken);
                                    ConnectionPanel.instance.removeCallback(savedUiToken);
                                    TcpClient.ApiClient.send("connection", "getRemoteState", null);
                                    ConnectionPanel.instance.loginFrame.setVisibility(View.GONE);
                                    // An empty object clears the software list.
                                    ConnectionPanel.instance.updateSoftwareList(new JSONObject());
                                    ConnectionPanel.instance.resultList.setVisibility(View.GONE);
                                }
                            };

                            savedAppToken = App.registerTask(completionHandler);
                            savedUiToken = ConnectionPanel.instance.addCallback(completionHandler);

                            // Seconds become milliseconds, so 25 seconds gives a delay of 25000.
                            handler.postDelayed(finishRunnable, totalSeconds * 1000);

                            // These cancel the pending finish step and set traceSeconds to 0;
                            // their tokens are not kept, so the finish step does not unregister
                            // them.
                            App.registerTask(new OnCompleteCallback() {
                                @Override
                                public void onComplete() {
                                    handler.removeCallbacks(finishRunnable);
                                    ConnectionPanel.instance.traceSeconds = 0;
                                }
                            });

                            ConnectionPanel.instance.addCallback(new OnCompleteCallback() {
                                @Override
                                public void onComplete() {
                                    handler.removeCallbacks(finishRunnable);
                                    ConnectionPanel.instance.traceSeconds = 0;
                                }
                            });
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // A parse failure schedules nothing, so the flag is reset to allow
                            // another tap.
                            crackInProgress = false;
                        }
                    } else {
                        // The flag is reset only here and on a parse failure; a progress answer
                        // keeps it set until completionHandler runs.
                        crackInProgress = false;
                    }
                    return true;
                }
            });
        }
    };

    static class SoftwareViewHolder {
        ImageView iconView;
    }
}
