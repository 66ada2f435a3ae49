/*
 * Drives the software screen's two tabs. The installed tab asks the game server for the player's
 * software and shows a loading panel until the reply arrives, then fills a list through
 * InstalledSoftwareAdapter; the center tab only moves the button highlight. Views, the adapter,
 * the Handler and the Activity sit in static fields, so the last constructed panel is the one
 * every later call uses. Each row runs a one-second countdown for an upgrade in progress, offers
 * an upgrade request whose reply reloads the list, and has an action button that either sends the
 * item's action or offers to reset its cool-down. The constructor must run before any other
 * method, since it binds the views and creates the Handler.
 */
package net.pelvania.hackers.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.os.Handler;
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

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.pelvania.hackers.App;
import net.pelvania.hackers.R;
import net.pelvania.hackers.commandCenter;
import net.pelvania.hackers.dialogs.SoftwareOptionsDialog;
import net.pelvania.hackers.Modules.services.TcpClient;
import net.pelvania.hackers.util.AppUtils;
import net.pelvania.hackers.util.DialogUtils;
import net.pelvania.hackers.util.SoundPlayer;
import net.pelvania.hackers.util.UpdateManager;
import net.pelvania.hackers.util.callbacks.JsonValidator;

import org.json.JSONException;
import org.json.JSONObject;

public class SoftwarePanel {

    /**
     * Maps the icon string of a software item to its drawable. It is static and is refilled with
     * the same keys on every construction; getView falls back to the antivirus icon for a string
     * missing from it.
     */
    private static Map<String, Integer> iconByCategory = new HashMap<String, Integer>();

    public static View installedPanel;
    public static View loadingPanel;
    public static ListView softwareList;
    public static InstalledSoftwareAdapter adapter;

    private Button installedButton;
    private Button centerButton;
    /**
     * Created in the constructor on the thread that builds the panel, and shared by all rows for
     * their countdown ticks.
     */
    private static Handler handler;
    private static Activity activity;

    private SoftwareOptionsDialog itemActions = new SoftwareOptionsDialog();

    /**
     * Binds the layout's panels, list and two tab buttons; each button plays the click sound at
     * low volume before switching tabs.
     */
    public SoftwarePanel(Activity parentActivity) {
        activity = parentActivity;
        installedPanel = (LinearLayout) activity.findViewById(R.id.software_installed);
        loadingPanel = (LinearLayout) activity.findViewById(R.id.software_loading);
        softwareList = activity.findViewById(R.id.lv_software);
        installedButton = activity.findViewById(R.id.btn_software_installed);
        centerButton = activity.findViewById(R.id.btn_software_center);

        installedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SoundPlayer.playAtVolume(R.raw.click_on, 0.1f);
                showInstalledTab();
            }
        });
        centerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SoundPlayer.playAtVolume(R.raw.click_on, 0.1f);
                showCenterTab();
            }
        });

        handler = new Handler();

        // Keys are matched exactly against each item's icon string.
        iconByCategory.put("ANTIVIRUS", R.mipmap.antivirus);
        iconByCategory.put("FIREWALL", R.mipmap.firewall);
        iconByCategory.put("AI", R.mipmap.ai);
        iconByCategory.put("TRACE", R.mipmap.trace);
        iconByCategory.put("PASSWORD", R.mipmap.password);
        iconByCategory.put("REASSEMBLER", R.mipmap.compile);
        iconByCategory.put("ANALIZER", R.mipmap.analyzer);
        iconByCategory.put("SCANNER", R.mipmap.fs_scan);
    }

    /**
     * Hides the list and shows the loading panel until onInstalledLoaded runs with the server
     * reply. It highlights this tab and marks the software screen as current right after sending,
     * before the reply arrives.
     */
    public void showInstalledTab() {
        SoftwarePanel.installedPanel.setVisibility(View.GONE);
        SoftwarePanel.loadingPanel.setVisibility(View.VISIBLE);
        installedButton.getBackground().setColorFilter(activity.getResources().getColor(R.color.btnSelected), PorterDuff.Mode.OVERLAY);
        centerButton.getBackground().clearColorFilter();
        // The reply goes through onInstalledLoaded, and its true or false is returned as the
        // validator's result.
        TcpClient.gameClient.request("user", "showSoftware", null, new JsonValidator() {
            @Override
            public boolean validate(JSONObject result) {
                return onInstalledLoaded(result);
            }
        });
        commandCenter.currentScreen = commandCenter.screenSoftware;
    }

    /**
     * Returns true only when the reply parsed. The panels are swapped back first, so a failed
     * parse still hides the loading panel and leaves the old list in place.
     */
    public boolean onInstalledLoaded(JSONObject result) {
        boolean ok = false;
        SoftwarePanel.installedPanel.setVisibility(View.VISIBLE);
        SoftwarePanel.loadingPanel.setVisibility(View.GONE);

        try {
            // Both data and software arrive as JSON text inside strings, so each is parsed again.
            // A missing field gives an empty string, which fails to parse and makes the method
            // return false.
            JSONObject data = new JSONObject(result.optString("data"));
            JSONObject software = new JSONObject(data.optString("software"));
            // The reply's ts field becomes the shared server time that every row compares
            // cool-down end times against.
            UpdateManager.serverTime = data.optLong("ts");

            // An adapter is reused only while the list still holds one; otherwise a new adapter is
            // created and attached, which covers the first load.
            if (SoftwarePanel.adapter != null && SoftwarePanel.softwareList.getAdapter() != null) {
                SoftwarePanel.adapter.updateData(software);
            } else {
                SoftwarePanel.adapter = new InstalledSoftwareAdapter(software);
                SoftwarePanel.softwareList.setAdapter(SoftwarePanel.adapter);
            }

            ok = true;
        } catch (JSONException e) {
        }
        return ok;
    }

    /**
     * Only swaps the button highlight; it leaves panel visibility alone and sends no request.
     */
    public void showCenterTab() {
        centerButton.getBackground().setColorFilter(activity.getResources().getColor(R.color.btnSelected), PorterDuff.Mode.OVERLAY);
        installedButton.getBackground().clearColorFilter();
    }

    /**
     * Shows one row per key of the software object, with the countdown and buttons bound in
     * getView.
     */
    public class InstalledSoftwareAdapter extends BaseAdapter {

        private JSONObject data;
        /**
         * Maps position to key. It is rebuilt on each setData in the JSONObject's key iteration
         * order, so positions 0 to n-1 line up with getCount.
         */
        private Map<Integer, String> indexToKey = new HashMap<Integer, String>();

        public InstalledSoftwareAdapter(JSONObject data) {
            setData(data);
        }


        private void setData(JSONObject data) {
            this.data = data;
            this.indexToKey.clear();
            Iterator<String> keys = data.keys();
            while (keys.hasNext()) {
                String aid = keys.next();
                this.indexToKey.put(this.indexToKey.size(), aid);
            }
        }

        /**
         * Looks up the key for position i and returns that entry; an entry that is not a JSON
         * object is logged and null is returned.
         */
        public JSONObject getItemData(int i) {
            JSONObject result = null;
            try {
                String aid = this.indexToKey.get(i);
                result = data.getJSONObject(aid);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return result;
        }

        /**
         * Replaces the entries and rebuilds the index before notifying the list, so redrawn rows
         * read the new data.
         */
        public void updateData(JSONObject data) {
            setData(data);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return data.length();
        }

        @Override
        public Object getItem(int position) {
            return getItemData(position);
        }

        @Override
        public long getItemId(final int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // remember holder for later use
            ViewHolder holder = new ViewHolder();
            View v;
            // Inflates a row and finds its views only when no recycled view is given; the holder
            // is stored as the view's tag so it can be reused.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) App.getInstance().getAppContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = inflater.inflate(R.layout.installed_software_item, null);
                holder.icon = v.findViewById(R.id.software_i_icon);
                holder.description = v.findViewById(R.id.description);
                holder.nameText = v.findViewById(R.id.software_i__name);
                holder.levelText = v.findViewById(R.id.software_i_level);
                holder.upgradeButton = v.findViewById(R.id.btn_software_i_upgrade);
                holder.actionButton = v.findViewById(R.id.btn_software_i_action);
                holder.finishingText = v.findViewById(R.id.software_i_finishin);
                holder.finishingBar = v.findViewById(R.id.software_i_finbar);
                holder.aid = getItemData(position).optString("aid");
                final ViewHolder newHolder = holder;
                holder.description.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AppUtils.showHelp(getItemData(newHolder.position).optString("desc"));
                    }
                });

                v.setTag(holder);
            } else {
                v = convertView;
                // recycle existing view
                holder = (ViewHolder) v.getTag();
            }
            // The description listener reads the item this row shows now.
            holder.position = position;
            // The bar runs from 0 to 1000, giving tenth-of-a-percent steps.
            holder.finishingBar.setMax(1000);

            // upleft is the remaining upgrade time in seconds, read as 0 when absent. Above 0, the
            // row shows the countdown instead of the upgrade button.
            int upgradeLeft = getItemData(position).optInt("upleft", 0);

            try {
                // For a recycled row, this cancels the tick posted for its previous binding, so
                // two runnables do not drive the same views.
                SoftwarePanel.handler.removeCallbacks(holder.countdown);
            } catch (Exception e) {
                e.printStackTrace();
            }

            final ViewHolder capturedHolder = holder;
            // Each tick reads the item's totals and draws the bar. While time remains, it posts
            // itself again one second later; otherwise it reloads the installed tab from the
            // server.
            holder.countdown = new Runnable() {
                @Override
                public void run() {
                    int total = getItemData(position).optInt("uptotal");
                    int left = getItemData(position).optInt("upleft");

                    // Completed share in thousandths: with uptotal 600 and upleft 150, (600 - 150)
                    // * 1000 / 600 = 750, so the bar is three quarters full.
                    int barProgress = (total - left) * 1000 / total;

                    final Long secondsLeft = (long) left;

                    capturedHolder.finishingBar.setProgress(barProgress);
                    capturedHolder.finishingText.setText(AppUtils.formatDuration(secondsLeft));

                    if (secondsLeft > 0) {
                        SoftwarePanel.handler.postDelayed(capturedHolder.countdown, 1000);
                    } else {
                        showInstalledTab();
                    }

                    try {
                        // Lowers upleft by one in place inside the adapter's data, so the tick one
                        // second later shows one second less.
                        getItemData(position).put("upleft", secondsLeft - 1);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            };

            // The first tick is posted at once, so the bar and time text fill in without waiting a
            // second.
            if (upgradeLeft > 0) {
                holder.upgradeButton.setVisibility(View.GONE);
                holder.finishingText.setVisibility(View.VISIBLE);
                holder.finishingBar.setVisibility(View.VISIBLE);
                SoftwarePanel.handler.post(holder.countdown);
            } else {
                holder.upgradeButton.setVisibility(View.VISIBLE);
                holder.upgradeButton.setText("Upgrade HC " + getItemData(position).optString("upprice"));
                holder.finishingText.setVisibility(View.GONE);
                holder.finishingBar.setVisibility(View.GONE);
            }

            String act = getItemData(position).optString("act");
            Long acta = getItemData(position).optLong("acta", 0);
            Long actc = getItemData(position).optLong("actc", 0);
            // The action is ready once acta plus actc is at or before the shared server time. For
            // example, acta 1000 and actc 300 give an end of 1300, so at server time 1250 the
            // label shows 50 left in the cool-down text.
            Long actionEndTime = acta + actc;

            // An empty or "0" act means the item has no action, so the button is hidden.
            if (act.equals("") || act.equals("0")) {
                holder.actionButton.setVisibility(View.GONE);
            } else {
                holder.actionButton.setVisibility(View.VISIBLE);

                // serverTime only changes on reload, so this label does not count down by
                // itself.
                if (actionEndTime <= UpdateManager.serverTime) {
                    holder.actionButton.setText(act);
                } else {
                    Long remaining = actionEndTime - UpdateManager.serverTime;
                    holder.actionButton.setText(AppUtils.getResourceString(R.string.txt_cool_down, AppUtils.formatDuration(remaining)));
                }
            }

            // assign values
            holder.nameText.setText(getItemData(position).optString("title"));
            // Level 1 is shown as V1.0, each further level adds 0.1
            double levDouble = (getItemData(position).optDouble("level") + 9) / 10;
            // For example, level 12 gives (12 + 9) / 10 = 2.1, shown as V2.1.
            holder.levelText.setText("V" + String.valueOf(levDouble));
            holder.finishingText.setTag(upgradeLeft);
            try {
                // An icon string missing from the map yields null, which throws when unboxed to
                // int; the catch then shows the antivirus icon.
                holder.icon.setImageResource(iconByCategory.get(getItemData(position).optString("icon")));
            } catch (Exception e) {
                holder.icon.setImageResource(R.mipmap.antivirus);
            }
            // Tapping the row opens the options dialog for the item at this position.
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    itemActions.show(getItemData(position));

                }
            });

            // Sends an upgrade request naming the item's type, id, aid and category; the reply
            // reloads the list through onInstalledLoaded.
            holder.upgradeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SoundPlayer.playAtVolume(R.raw.notification, 0.2f);
                    JSONObject values = new JSONObject();
                    try {
                        values.put("type", "software");
                        values.put("id", getItemData(position).optString("id"));
                        values.put("aid", getItemData(position).optString("aid"));
                        values.put("category", getItemData(position).optString("category"));

                        TcpClient.gameClient.request("user", "upgrade", values, new JsonValidator() {
                            @Override
                            public boolean validate(JSONObject result) {
                                // On the first upgrade of the _PASSWORD item, while the tutorial
                                // preference is still empty, this stores "1" so it runs only once.
                                // It then rebuilds the command center screen before the list
                                // reloads.
                                if (getItemData(position).optString("aid").equals("_PASSWORD") && AppUtils.getStringPref("tutorial_upgrade_passcrack", commandCenter.getInstance()).equals("")) {
                                    AppUtils.setStringPref("tutorial_upgrade_passcrack", "1", commandCenter.getInstance());
                                    commandCenter.getInstance().prepareScreen();
                                }
                                return onInstalledLoaded(result);
                            }
                        });

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });

            holder.actionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Recomputed at click time, but serverTime only moves on reload, so it
                    // agrees with the label shown.
                    String act = getItemData(position).optString("act");
                    Long acta = getItemData(position).optLong("acta", 0);
                    Long actc = getItemData(position).optLong("actc", 0);
                    Long actionEndTime = acta + actc;

                    // When ready, this plays a sound, hides the button until a later reload shows
                    // it again, and sends the action for this aid without waiting for a reply.
                    if (actionEndTime <= UpdateManager.serverTime) {
                        SoundPlayer.playAtVolume(R.raw.swipe2, 0.2f);
                        JSONObject values = new JSONObject();
                        try {
                            values.put("aid", getItemData(position).optString("aid"));
                            capturedHolder.actionButton.setVisibility(View.GONE);
                            TcpClient.gameClient.send("software", "action", values);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        // Integer division of the remaining time by 72 gives the amount put into
                        // the confirm message; for example, 720 left gives 10.
                        final Long amount = (actionEndTime - UpdateManager.serverTime) / 72;
                        // Confirming hides the button and sends a cool-down reset for this aid;
                        // cancelling only closes the dialog.
                        DialogUtils.showConfirmDialogWithCancel(AppUtils.getResourceString(R.string.txt_reset_cooldown), AppUtils.getResourceString(R.string.msg_reset_cooldown, amount), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                JSONObject values = new JSONObject();
                                try {
                                    values.put("aid", getItemData(position).optString("aid"));
                                    capturedHolder.actionButton.setVisibility(View.GONE);
                                    TcpClient.gameClient.send("software", "resetcooldown", values);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                    }
                }
            });
            return v;
        }

        /**
         * Caches a row's views together with its current countdown runnable and the position it is
         * bound to.
         */
        class ViewHolder {
            ImageView icon;
            ImageView description;
            TextView nameText;
            TextView levelText;
            Button upgradeButton;
            Button actionButton;
            TextView finishingText;
            ProgressBar finishingBar;
            Runnable countdown;
            String aid;
            int position;
        }
    }

}
