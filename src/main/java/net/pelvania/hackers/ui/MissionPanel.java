/*
 * Drives a missions screen that switches between the player's own missions and a public mission
 * list, both fetched from the game server. Each tab button hides the lists, shows a loading view
 * and sends a request through the shared game client. The reply handler parses the mission array,
 * shows the matching list, and either refreshes the existing adapter or creates one. The views,
 * adapters, activity and handler are static, so every instance shares them and the last panel
 * constructed wins. Each row runs its own countdown on the shared handler, and tapping a row opens
 * a detail dialog whose buttons start, abort or remove the mission and then reload a list.
 */
package net.pelvania.hackers.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Handler;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

import net.pelvania.hackers.App;
import net.pelvania.hackers.Controllers.MessageController;
import net.pelvania.hackers.R;
import net.pelvania.hackers.commandCenter;
import net.pelvania.hackers.Modules.services.TcpClient;
import net.pelvania.hackers.dialogs.MissionDialog;
import net.pelvania.hackers.util.AppUtils;
import net.pelvania.hackers.util.DialogUtils;
import net.pelvania.hackers.util.SoundPlayer;
import net.pelvania.hackers.util.UpdateManager;
import net.pelvania.hackers.util.callbacks.JsonValidator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Mission Panel Manager / Missions adapter manager
 */
public class MissionPanel {

    //========
    //DECLARE PANEL COMPONENTS HERE
    //========
    public static ListView publicMissionsList;
    public static ListView myMissionsList;
    public static ImageView createMissionButton;

    /**
     * Each adapter is created on the first successful reply for its tab and reused after that, as
     * long as its list view still holds an adapter.
     */
    public static MissionAdapter myAdapter;
    public static MissionAdapter publicAdapter;
    /**
     * The show methods and reply handlers toggle these views between a loading state, one of the
     * two lists, and the empty notice.
     */
    public static View missionLoadingView;
    public static View noMissionsView;
    public static View myMissionsView;
    public static View publicMissionsView;

    private Button myMissionsButton;
    private Button publicMissionsButton;
    /**
     * Static, so each construction replaces it; the adapter's detail and confirmation dialogs and
     * the tab colour lookups all use it.
     */
    private static Activity activity;

    /**
     * Created in the constructor on the constructing thread, so every countdown tick posted to it
     * runs on that thread's looper.
     */
    private static Handler handler;


    private static Map<String, Integer> resourceIds = new HashMap<String, Integer>();

    /**
     * Held in a static field, so a later panel replaces the instance that every create-button
     * listener calls.
     */
    private static MissionDialog missionCreator;

    /**
     * Binds the panel views from the activity's current layout and wires the two tab buttons and
     * the create button. The layout must already be set on the activity, because findViewById
     * returns null otherwise and the setOnClickListener calls would throw.
     */
    public MissionPanel(Activity mActivity) {
        activity = mActivity;
        missionCreator = new MissionDialog();
        myMissionsView = (LinearLayout) activity.findViewById(R.id.my_missions_view);
        publicMissionsView = (LinearLayout) activity.findViewById(R.id.public_missions_view);
        missionLoadingView = (LinearLayout) activity.findViewById(R.id.mission_loading);
        noMissionsView = (LinearLayout) activity.findViewById(R.id.mission_no_missions);

        myMissionsList = (ListView) activity.findViewById(R.id.lv_mission);
        publicMissionsList = (ListView) activity.findViewById(R.id.lv_p_mission);
        createMissionButton = (ImageView) activity.findViewById(R.id.btn_create_mission);

        myMissionsButton = (Button) activity.findViewById(R.id.btn_mission_my);
        myMissionsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tab click plays the same click sound at a tenth of full volume before its
                // request starts.
                SoundPlayer.playAtVolume(R.raw.click_on, 0.1f);
                showMyMissions();
            }
        });
        publicMissionsButton = (Button) activity.findViewById(R.id.btn_mission_public);
        publicMissionsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SoundPlayer.playAtVolume(R.raw.click_on, 0.1f);
                showPublicMissions();
            }
        });


        createMissionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                missionCreator.setupListeners();
            }
        });

        // The handler must exist before any adapter row is bound, because getView posts each row's
        // countdown to it.
        handler = new Handler();
    }


    /**
     * Shows only the loading view and asks the server for the player's missions with no payload;
     * the list appears only when handleMyMissions runs on the reply.
     */
    public void showMyMissions() {
        myMissionsView.setVisibility(View.GONE);
        publicMissionsView.setVisibility(View.GONE);
        missionLoadingView.setVisibility(View.VISIBLE);
        TcpClient.gameClient.sendRequest("user", "showMyMission", null, new JsonValidator() {
            @Override
            public boolean validate(JSONObject object) {
                return handleMyMissions(object);
            }
        });
        // This is set right after the request is sent, not when the reply arrives, so the missions
        // screen counts as current while loading. The public tab leaves it unchanged.
        commandCenter.currentScreen = commandCenter.screenMissions;
    }

    /**
     * Expects the reply's "data" field to be a JSON string holding an object with a "missions"
     * array. For example, data "{\"missions\":[]}" gives an empty array, so the adapter ends up
     * with no rows and the empty notice replaces the list. Returns true on success and false when
     * parsing fails.
     */
    public boolean handleMyMissions(JSONObject object) {
        myMissionsView.setVisibility(View.VISIBLE);
        publicMissionsView.setVisibility(View.GONE);
        missionLoadingView.setVisibility(View.GONE);
        noMissionsView.setVisibility(View.GONE);

        // Overlays the selected colour on the own-missions tab and clears the filter from the
        // other tab, so only one tab looks active.
        myMissionsButton.getBackground().setColorFilter(activity.getResources().getColor(R.color.btnSelected), PorterDuff.Mode.OVERLAY);
        publicMissionsButton.getBackground().clearColorFilter();
        try {
            JSONObject result = new JSONObject(object.optString("data"));
            JSONArray missions = result.getJSONArray("missions");
            // The adapter is reused only while both it and the list's adapter are set. Otherwise a
            // new type 1 adapter is built and attached, which also covers a panel rebuilt with new
            // views.
            if (myAdapter != null && myMissionsList.getAdapter() != null) {
                myAdapter.setMissions(missions);
            } else {
                myAdapter = new MissionAdapter(missions, 1);
                myMissionsList.setAdapter(myAdapter);
            }
            // The adapter is updated before this check, so an empty reply also clears any rows
            // left from the previous load.
            if (missions.length() == 0) {
                myMissionsView.setVisibility(View.GONE);
                noMissionsView.setVisibility(View.VISIBLE);
            }
        } catch (JSONException e) {
            // A missing or malformed data field falls back to the empty notice and reports failure
            // to the caller.
            myMissionsView.setVisibility(View.GONE);
            noMissionsView.setVisibility(View.VISIBLE);
            return false;
        }
        return true;
    }

    /**
     * Same flow as showMyMissions, but it requests the public missions, routes the reply to
     * handlePublicMissions, and does not change commandCenter.currentScreen.
     */
    public void showPublicMissions() {
        myMissionsView.setVisibility(View.GONE);
        publicMissionsView.setVisibility(View.GONE);
        missionLoadingView.setVisibility(View.VISIBLE);
        TcpClient.gameClient.sendRequest("user", "showPublicMission", null, new JsonValidator() {
            @Override
            public boolean validate(JSONObject object) {
                return handlePublicMissions(object);
            }
        });
    }

    /**
     * Mirrors handleMyMissions for the public list, using adapter type 2 and highlighting the
     * public tab.
     */
    public boolean handlePublicMissions(JSONObject object) {
        myMissionsView.setVisibility(View.GONE);
        publicMissionsView.setVisibility(View.VISIBLE);
        missionLoadingView.setVisibility(View.GONE);
        noMissionsView.setVisibility(View.GONE);

        publicMissionsButton.getBackground().setColorFilter(activity.getResources().getColor(R.color.btnSelected), PorterDuff.Mode.OVERLAY);
        myMissionsButton.getBackground().clearColorFilter();
        try {
            JSONObject result = new JSONObject(object.optString("data"));
            JSONArray missions = result.getJSONArray("missions");
            if (publicAdapter != null && publicMissionsList.getAdapter() != null) {
                publicAdapter.setMissions(missions);
            } else {
                publicAdapter = new MissionAdapter(missions, 2);
                publicMissionsList.setAdapter(publicAdapter);
            }

            if (missions.length() == 0) {
                publicMissionsView.setVisibility(View.GONE);
                noMissionsView.setVisibility(View.VISIBLE);
            }
        } catch (JSONException e) {
            // On a parse failure this logs the trace and returns false without switching to the
            // empty notice.
            e.printStackTrace();
            return false;
        }
        return true;
    }


    /**
     * ViewHolder for my_mission_item rows.
     */
    static class ViewHolder {
        LinearLayout row;
        TextView title;
        TextView payout;
        TextView timeLimit;
        TextView postedBy;
        TextView reputation;
        ImageView icon;
        /**
         * Created once per inflated row and kept across rebinds; on every tick it reads the
         * mission at position.
         */
        Runnable timerTask;
        /**
         * Index into the adapter's mission map, rewritten by getView before the countdown is
         * posted again.
         */
        int position;

    }


    /**
     * The adapter backing a mission list.
     */
    public class MissionAdapter extends BaseAdapter {
        private String[] buffer = new String[10];
        /**
         * Set to 1 for the own-missions list and 2 for the public list by the panel's reply
         * handlers.
         */
        private int listType = 0;

        /**
         * Keys run from 0 upward in load order, which lets position lookups treat the map like a
         * list.
         */
        private Map<Integer, JSONObject> missions = new HashMap<Integer, JSONObject>();


        public MissionAdapter(JSONArray m, int type) {
            listType = type;
            loadMissions(m);
        }

        /**
         * Replaces every entry. Each key is the map size at insert time, so keys stay contiguous
         * even when an element is skipped. For example, a three-element array whose element 1 is
         * not an object yields keys 0 and 1, holding elements 0 and 2, and getCount reports 2.
         */
        private void loadMissions(JSONArray m) {
            missions.clear();
            for (int i = 0; i < m.length(); i++) {
                try {
                    JSONObject mission = m.getJSONObject(i);
                    missions.put(missions.size(), mission);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Returns null for a position with no entry; the row countdown relies on that null to
         * stop.
         */
        public JSONObject getMission(int position) {
            return missions.get(position);
        }

        /**
         * Reloads the map and notifies the list, so visible rows are rebound through getView and
         * their countdowns are posted again.
         */
        public void setMissions(JSONArray m) {
            loadMissions(m);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return missions.size();
        }

        @Override
        public Object getItem(int position) {
            return getMission(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, so ids follow list order rather than the mission.
            return position;
        }


        /**
         * Reads every mission field up front with opt getters, so a missing field becomes 0 or an
         * empty string instead of throwing. These finals are captured by the row's click listener
         * and the dialog buttons. timeLeft is unlist_ts minus the current time in seconds: with
         * unlist_ts 90 seconds ahead it is 90, and it turns negative once the mission expires.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final int id = getMission(position).optInt("id");
            final String title = getMission(position).optString("title");
            final String desc = getMission(position).optString("desc");
            final String creatorName = getMission(position).optString("creator_name");
            final int takenBy = getMission(position).optInt("taken_by");
            final String paySuccess = getMission(position).optString("pay_success");
            final String payPenalty = getMission(position).optString("pay_penalty");
            final String repSuccess = getMission(position).optString("rep_success");
            final String repPenalty = getMission(position).optString("rep_penalty");
            final String targetIp = getMission(position).optString("target_ip");
            final String targetRep = getMission(position).optString("target_rep");
            final Long listTs = getMission(position).optLong("list_ts");
            final long timeLeft = getMission(position).optLong("unlist_ts") - AppUtils.nowSeconds();
            View view = convertView;
            final ViewHolder holder;
            // A new row is inflated only when the list offers no recycled view; its holder and
            // countdown task are created once and stored as the view's tag.
            if (view == null) {
                holder = new ViewHolder();
                LayoutInflater inflater = (LayoutInflater) App.getInstance().getAppContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // Inflated with a null parent, so layout parameters declared on the XML root are
                // not applied.
                view = inflater.inflate(R.layout.my_mission_item, null);
                holder.icon = (ImageView) view.findViewById(R.id.mission_icon);
                holder.title = (TextView) view.findViewById(R.id.mission_i__title);
                holder.payout = (TextView) view.findViewById(R.id.mission_i_payout);
                holder.postedBy = (TextView) view.findViewById(R.id.mission_by);
                holder.reputation = (TextView) view.findViewById(R.id.mission_rep);
                holder.timeLimit = (TextView) view.findViewById(R.id.mission_timelimit);
                holder.row = (LinearLayout) view.findViewById(R.id.row);
                // Each tick recomputes the remaining time for the mission now at holder.position.
                // While time remains, the task posts itself again one second later, so the label
                // counts down without rebinding the row.
                holder.timerTask = new Runnable() {
                    public void run() {
                        // A row left over from a longer list has no mission any more and stops.
                        if (getMission(holder.position) == null) {
                            return;
                        }
                        try {
                            Long timeLeft = getMission(holder.position).optLong("unlist_ts") - AppUtils.nowSeconds();
                            holder.timeLimit.setText(AppUtils.formatDuration(timeLeft));
                            if (timeLeft > 0) {
                                holder.timeLimit.setText(AppUtils.formatDuration(timeLeft));
                                handler.postDelayed(this, 1000);
                            } else {
                                // At zero or below, the label shows the failure text and the task
                                // is not posted again, which ends the countdown.
                                holder.timeLimit.setText("Mission failed !");
                            }
                        } catch (Exception e) {
                            // Any error during a tick shows a placeholder and retries a second
                            // later instead of stopping.
                            holder.timeLimit.setText("Calculating ...");
                            handler.postDelayed(this, 1000);
                        }
                    }
                };
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            // The countdown reads the mission this row shows now.
            holder.position = position;
            try {
                // Drops any tick still pending for this row before the new post further down, so a
                // recycled row does not run two countdowns at once.
                handler.removeCallbacks(holder.timerTask);
            } catch (Exception e) {
                e.printStackTrace();
            }


            // The listener is rebuilt on every bind so it captures the fields of the mission the
            // row shows now.
            holder.row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Builds a fresh detail dialog from the mission_details layout on every tap,
                    // with the panel's activity as context.
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    View dialogView = activity.getLayoutInflater().inflate(R.layout.mission_details, null);
                    builder.setView(dialogView);
                    final AlertDialog dialog = builder.create();
                    Button done = (Button) dialogView.findViewById(R.id.btn_done);
                    final Button start = (Button) dialogView.findViewById(R.id.btn_start);
                    final Button abort = (Button) dialogView.findViewById(R.id.btn_abort);
                    final Button remove = (Button) dialogView.findViewById(R.id.btn_remove);
                    final Button msg = (Button) dialogView.findViewById(R.id.btn_msg);
                    final Button attach = (Button) dialogView.findViewById(R.id.btn_attach);
                    ImageView image = (ImageView) dialogView.findViewById(R.id.mission_det_image);
                    final ImageView copyTarget = (ImageView) dialogView.findViewById(R.id.btn_cpy_target);
                    final ImageView copyClient = (ImageView) dialogView.findViewById(R.id.btn_cpy_client);
                    final ImageView help = (ImageView) dialogView.findViewById(R.id.hlp_mission_details);

                    final TextView details_title = (TextView) dialogView.findViewById(R.id.mission_det_title);
                    TextView details_list = (TextView) dialogView.findViewById(R.id.mission_det_list);
                    TextView details_description = (TextView) dialogView.findViewById(R.id.mission_det_description);
                    TextView details_payout_success = (TextView) dialogView.findViewById(R.id.mission_det_payout_success);
                    TextView details_payout_fail = (TextView) dialogView.findViewById(R.id.mission_det_payout_fail);
                    TextView details_rep_success = (TextView) dialogView.findViewById(R.id.mission_det_rep_success);
                    TextView details_rep_fail = (TextView) dialogView.findViewById(R.id.mission_det_rep_fail);
                    TextView details_target = (TextView) dialogView.findViewById(R.id.mission_det_target);
                    TextView details_target_rep = (TextView) dialogView.findViewById(R.id.mission_det_target_rep);
                    TextView details_postedBy = (TextView) dialogView.findViewById(R.id.mission_det_postby);
                    TextView details_timeLeft = (TextView) dialogView.findViewById(R.id.time_left);
                    TextView details_timeLimit = (TextView) dialogView.findViewById(R.id.time_limit);
                    final LinearLayout timeLeftLayout = (LinearLayout) dialogView.findViewById(R.id.layout_time_left);
                    final LinearLayout timeLimitLayout = (LinearLayout) dialogView.findViewById(R.id.layout_time_limit);

                    help.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AppUtils.showHelp("mission_details");
                        }
                    });


                    // Copies the target address to the clipboard, then confirms with a toast whose
                    // message is passed as the "text" field of a JSON object.
                    copyTarget.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            JSONObject result = new JSONObject();
                            try {
                                AppUtils.copyToClipboard(targetIp, "Target");
                                result.put("text", AppUtils.getResourceString(R.string.txt_copied_to_clip));
                                MessageController.getInstance().toastAction(result);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    // Copies the creator name; further down, this button is hidden for names
                    // starting with '['.
                    copyClient.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            JSONObject result = new JSONObject();
                            try {
                                AppUtils.copyToClipboard(creatorName, "Client Name");
                                result.put("text", "Your client name has been copied to clipboard");
                                MessageController.getInstance().toastAction(result);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });

                    done.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                    // list_ts is in seconds, so it is multiplied by 1000 to get milliseconds. The
                    // pattern gives a 12-hour clock with an AM/PM marker, so a listing at 15:04:05
                    // shows as 03:04:05 PM.
                    java.util.Date time = new java.util.Date((long) listTs * 1000);
                    DateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy hh:mm:ss a");
                    details_title.setText(title);
                    details_list.setText(dateFormat.format(time));
                    // Fixed signs and units are added here, and the server strings are inserted as
                    // they are.
                    details_payout_success.setText("+" + paySuccess + " HC");
                    details_payout_fail.setText("-" + payPenalty + " HC");
                    details_rep_success.setText("| +" + repSuccess + " Reputation");
                    details_rep_fail.setText("| -" + repPenalty + " Reputation");
                    if (Build.VERSION.SDK_INT >= 24) {
                        details_description.setText(Html.fromHtml(desc, Html.FROM_HTML_MODE_LEGACY)); // for 24 api and more
                    } else {
                        details_description.setText(Html.fromHtml(desc)); // or for older api
                    }
                    // Make link clickable
                    details_description.setMovementMethod(LinkMovementMethod.getInstance());

                    details_postedBy.setText(creatorName);
                    details_target_rep.setText(targetRep + " Reputation");
                    // The time-limit label shows the remaining time captured when the row was
                    // bound, not a live value.
                    details_timeLimit.setText(AppUtils.formatDuration(timeLeft));

                    // Start, abort and the time-left row begin hidden, and the branch below picks
                    // which to show based on whether the mission is taken.
                    start.setVisibility(View.GONE);
                    abort.setVisibility(View.GONE);
                    timeLeftLayout.setVisibility(View.GONE);
                    // A taken_by of 0 means nobody holds the mission; optInt also returns 0 when
                    // the field is absent. In that case only Start is offered, and the target
                    // stays hidden along with its copy button.
                    if (takenBy == 0) {
                        start.setVisibility(View.VISIBLE);
                        abort.setVisibility(View.GONE);
                        remove.setVisibility(View.GONE);
                        details_target.setText("[CONFIDENTIAL]");
                        copyTarget.setVisibility(View.GONE);
                    } else {
                        details_target.setText(targetIp);
                        copyTarget.setVisibility(View.VISIBLE);
                        //mission already taken
                        start.setVisibility(View.GONE);
                        timeLeftLayout.setVisibility(View.VISIBLE);
                        // A taken mission with time left offers Abort. Once timeLeft reaches zero
                        // or below, the mission counts as failed and only Remove is offered.
                        if (timeLeft > 0) {
                            details_timeLeft.setText(AppUtils.formatDuration(timeLeft));
                            abort.setVisibility(View.VISIBLE);
                            remove.setVisibility(View.GONE);
                        } else {
                            details_timeLeft.setText("Mission failed!!");
                            abort.setVisibility(View.GONE);
                            remove.setVisibility(View.VISIBLE);
                        }
                    }


                    // Asks the server to remove this mission by id. An ok result plays a sound and
                    // reloads the own list, and the dialog is dismissed and true returned whatever
                    // the reply.
                    remove.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            JSONObject data = new JSONObject();
                            try {
                                data.put("id", id);
                                TcpClient.gameClient.sendRequest("mission", "remove", data, new JsonValidator() {
                                    @Override
                                    public boolean validate(JSONObject object) {
                                        if (object.optString("controller").equals("result") && object.optString("action").equals("ok")) {
                                            SoundPlayer.playAtVolume(R.raw.danger3, 0.5f);
                                            showMyMissions();
                                        }
                                        dialog.dismiss();
                                        return true;
                                    }
                                });
                            } catch (Exception e) {

                            }
                        }
                    });

                    // Asks for confirmation first, because aborting costs reputation; only Yes
                    // sends the request, and No just closes the prompt.
                    abort.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                            builder.setMessage("Are you sure?\n You will lose reputation points if you abort a mission.")
                                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int which) {
                                            JSONObject data = new JSONObject();
                                            try {
                                                data.put("id", id);
                                                TcpClient.gameClient.sendRequest("mission", "abort", data, new JsonValidator() {
                                                    @Override
                                                    public boolean validate(JSONObject object) {
                                                        // The detail dialog closes before the reply is
                                                        // checked. An ok result reloads the own list and
                                                        // shows a toast; any other reply switches to the
                                                        // public list and returns false.
                                                        dialog.dismiss();
                                                        if (object.optString("controller").equals("result") && object.optString("action").equals("ok")) {
                                                            SoundPlayer.playAtVolume(R.raw.danger3, 0.5f);
                                                            showMyMissions();
                                                            android.widget.Toast.makeText(App.getInstance().getCurrentActivity(), "Mission aborted! You have lost reputation!", android.widget.Toast.LENGTH_SHORT).show();
                                                            return true;
                                                        } else {
                                                            SoundPlayer.playAtVolume(R.raw.switcher, 0.5f);
                                                            showPublicMissions();
                                                        }
                                                        return false;
                                                    }
                                                });
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    })
                                    .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int which) {
                                        }
                                    })
                                    .show();


                        }
                    });

                    // Sends a start request for this mission id, and the dialog closes on any
                    // reply. An ok result confirms with a toast and reloads the own list;
                    // otherwise only a different sound plays and false is returned.
                    start.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            JSONObject data = new JSONObject();
                            try {
                                data.put("id", id);
                                TcpClient.gameClient.sendRequest("mission", "start", data, new JsonValidator() {
                                    @Override
                                    public boolean validate(JSONObject object) {
                                        dialog.dismiss();
                                        if (object.optString("controller").equals("result") && object.optString("action").equals("ok")) {
                                            SoundPlayer.playAtVolume(R.raw.danger3, 0.5f);
                                            android.widget.Toast.makeText(App.getInstance().getCurrentActivity(), "Mission started! \nCheck 'In Progress'", android.widget.Toast.LENGTH_LONG).show();
                                            showMyMissions();
                                            return true;
                                        }
                                        SoundPlayer.playAtVolume(R.raw.switcher, 0.5f);
                                        return false;
                                    }
                                });
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });

                    UpdateManager.showDialog(dialog);

                    copyClient.setVisibility(View.VISIBLE);
                    // Client copying is offered unless the creator name starts with '['.
                    if (creatorName.substring(0, 1).equals("[")) {
                        copyClient.setVisibility(View.GONE);
                    }

                    DialogUtils.resizeDialog(dialog, true);

                }
            });

            holder.title.setText(title);
            holder.payout.setText(paySuccess + " HC");
            holder.reputation.setText("+" + repSuccess);
            handler.post(holder.timerTask);
            // The label is filled right away, alongside the posted countdown, so the row shows
            // this mission's time before the first tick runs.
            holder.timeLimit.setText(AppUtils.formatDuration(timeLeft));
            holder.postedBy.setText(creatorName);
            return view;
        }
    }


}
