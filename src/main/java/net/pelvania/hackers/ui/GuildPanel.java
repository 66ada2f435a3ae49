/*
 * Runs the guild screen: the constructor looks up the views inside the guild frame, attaches the
 * member, request, client and protection adapters to their list views, and wires the click
 * handlers. show makes the frame visible and calls loadGuild, which covers the content with a
 * loading frame and requests the player's guild from the server. Depending on the reply's action,
 * it then shows the no-guild layout with a creation price, an error alert, or the guild layout
 * filled by bindGuild. bindGuild copies the parsed guild data into the views and into static
 * fields of UserController and UpdateManager. The most recently built panel, its activity and the
 * last parsed guild data are held in static fields.
 */
package net.pelvania.hackers.ui;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import net.pelvania.hackers.App;
import net.pelvania.hackers.Controllers.UserController;
import net.pelvania.hackers.R;
import net.pelvania.hackers.adapters.BandwidthAdapter;
import net.pelvania.hackers.adapters.GuildMemberArrayAdapter;
import net.pelvania.hackers.adapters.GuildMemberMapAdapter;
import net.pelvania.hackers.dialogs.CreateGuildDialog;
import net.pelvania.hackers.dialogs.GuildBusinessDialog;
import net.pelvania.hackers.dialogs.GuildProtectionDialog;
import net.pelvania.hackers.dialogs.GuildSearchDialog;
import net.pelvania.hackers.dialogs.ListDialog2;
import net.pelvania.hackers.Modules.services.TcpClient.ApiClient;
import net.pelvania.hackers.util.AppUtils;
import net.pelvania.hackers.util.Dialogs;
import net.pelvania.hackers.util.UpdateManager;
import net.pelvania.hackers.util.callbacks.JsonValidator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GuildPanel {

    /**
     * Static, so each new panel overwrites the activity stored by the previous one.
     */
    private static Activity activity;
    private final LinearLayout guildFrame;
    private final LinearLayout mainFrame;
    private final LinearLayout loadingFrame;
    private LinearLayout noGuildLayout;
    private LinearLayout myGuildLayout;
    private Button searchGuildsButton;
    private Button searchGuildsButton2;
    private Button createGuildButton;
    private Button requestsButton;
    private Button businessButton;
    private Button buyProtectionButton;
    private TextView nameView;
    private TextView sloganView;
    private TextView memberCountView;
    private TextView speedView;
    private TextView newsView;
    private TextView ipView;
    private TextView leaderView;
    private TextView hotCoinsView;
    private ProgressBar bandwidthBar;
    private ListView membersList;
    /**
     * The four adapters live as long as the panel; bindGuild refills the same objects, so the
     * lists and dialogs show the data of the latest bind.
     */
    private GuildMemberMapAdapter memberAdapter = new GuildMemberMapAdapter();
    private GuildMemberArrayAdapter requestAdapter = new GuildMemberArrayAdapter();
    private BandwidthAdapter clientAdapter = new BandwidthAdapter();
    private BandwidthAdapter fromAdapter = new BandwidthAdapter();
    /**
     * The last "data" object from a successful getGuild reply; bindGuild reads it and needs it set
     * first.
     */
    public static JSONObject guildData;

    /**
     * Points to the most recently constructed panel.
     */
    public static GuildPanel instance;

    /**
     * maxa divided by the member count in integer arithmetic; it keeps its old value when a guild
     * has no members.
     */
    public static int bandwidthPerMember = 0;

    /**
     * Read with optInt, so it becomes 0 when the reply has no "colead" key.
     */
    public static int coLeaderId = 0;

    /**
     * Set from the "no" reply as the price followed by UpdateManager.letterDLabel; it stays "0"
     * until such a reply arrives.
     */
    public String priceLabel = "0";


    /**
     * The activity must contain frame_guild, because every later lookup goes through guildFrame
     * and findViewById returns null for a missing id.
     */
    public GuildPanel(Activity activity) {
        instance = this;
        GuildPanel.activity = activity;

        guildFrame = (LinearLayout) activity.findViewById(R.id.frame_guild);
        mainFrame = (LinearLayout) guildFrame.findViewById(R.id.frame_main);
        loadingFrame = (LinearLayout) guildFrame.findViewById(R.id.frame_loading);
        noGuildLayout = (LinearLayout) guildFrame.findViewById(R.id.guilds_myguilds_no_guild);
        myGuildLayout = (LinearLayout) guildFrame.findViewById(R.id.guilds_my_guild);
        searchGuildsButton = (Button) guildFrame.findViewById(R.id.guild_search_guilds);
        searchGuildsButton2 = (Button) guildFrame.findViewById(R.id.guild_search_guilds2);
        createGuildButton = (Button) guildFrame.findViewById(R.id.btn_guild_create_guild);
        requestsButton = (Button) guildFrame.findViewById(R.id.btn_guild_requests);
        businessButton = (Button) guildFrame.findViewById(R.id.guild_business);
        buyProtectionButton = (Button) guildFrame.findViewById(R.id.guild_buy_protection);
        nameView = (TextView) guildFrame.findViewById(R.id.mg_guild_name);
        sloganView = (TextView) guildFrame.findViewById(R.id.mg_guild_slogan);
        memberCountView = (TextView) guildFrame.findViewById(R.id.mg_guild_member_count);
        speedView = (TextView) guildFrame.findViewById(R.id.mg_guild_ddosmit);
        newsView = (TextView) guildFrame.findViewById(R.id.mg_guild_news);
        ipView = (TextView) guildFrame.findViewById(R.id.mg_guild_ip);
        leaderView = (TextView) guildFrame.findViewById(R.id.mg_guild_leader);
        hotCoinsView = (TextView) guildFrame.findViewById(R.id.guild_hc);
        bandwidthBar = (ProgressBar) guildFrame.findViewById(R.id.mg_guild_bandwidth);
        membersList = (ListView) guildFrame.findViewById(R.id.gm_lv_members);
        membersList.setAdapter(memberAdapter);
        // Creating the dialog instances sets up their static list views
        ListDialog2.getInstance();
        ListDialog2.listView.setAdapter(requestAdapter);
        // The same pattern applies to each dialog: getInstance comes before the static list is
        // touched.
        GuildBusinessDialog.getInstance();
        GuildBusinessDialog.clientsList.setAdapter(clientAdapter);
        GuildProtectionDialog.getInstance();
        GuildProtectionDialog.protectionList.setAdapter(fromAdapter);

        // Opens the join-request dialog whose list is fed by requestAdapter.
        requestsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ListDialog2.getInstance().show();
            }
        });
        searchGuildsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GuildSearchDialog.getInstance().show();
            }
        });
        // Does the same as the first search button.
        searchGuildsButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GuildSearchDialog.getInstance().show();
            }
        });
        createGuildButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CreateGuildDialog.getInstance().show();
            }
        });
        // Copies whatever the IP view currently shows, under the clip label "Target". The toast
        // uses App's current activity rather than the stored one.
        ipView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.copyToClipboard(ipView.getText().toString(), "Target");
                Toast.makeText(App.getInstance().getCurrentActivity(), AppUtils.getResourceString(R.string.txt_copied_to_clip), Toast.LENGTH_SHORT).show();
            }
        });
    }


    /**
     * Turning loading off restores only the main frame and hides the loading frame. Both guild
     * layouts stay hidden, so the caller must make the right one visible.
     */
    private void setLoading(boolean loading) {

        if (loading) {
            mainFrame.setVisibility(View.GONE);
            loadingFrame.setVisibility(View.VISIBLE);
            noGuildLayout.setVisibility(View.GONE);
            myGuildLayout.setVisibility(View.GONE);
            return;
        }
            mainFrame.setVisibility(View.VISIBLE);
            loadingFrame.setVisibility(View.GONE);

    }


    public void show() {
        guildFrame.setVisibility(View.VISIBLE);
        loadGuild();
    }


    /**
     * Sends the getGuild request with no parameters and handles the reply in the validator
     * callback, which returns true only for the "ok" action.
     */
    public void loadGuild() {
        setLoading(true);
        ApiClient.request("user", "getGuild", null, new JsonValidator() {
            @Override
            public boolean validate(JSONObject result) {
                final String action = result.optString("action");
                // Runs before the action is checked, so on "fail" or an unknown action the main
                // frame appears with neither guild layout visible.
                setLoading(false);
                if (action.equals("no")) {
                    noGuildLayout.setVisibility(View.VISIBLE);
                    try {
                        // "data" holds JSON as a string and is parsed a second time. If it is
                        // missing or malformed, the exception is swallowed and the button keeps
                        // its previous text.
                        JSONObject data = new JSONObject(result.getString("data"));
                        // For example, a price of "500" gives "500" followed by letterDLabel, and
                        // the button reads the create-guild text, a space, then that label.
                        priceLabel = data.optString("price", "0") + UpdateManager.letterDLabel;
                        createGuildButton.setText(AppUtils.getResourceString(R.string.btn_create_guild) + " " + priceLabel);
                    } catch (JSONException e) {
                    }

                    return false;
                }
                if (action.equals("fail")) {
                    Dialogs.showAlert(AppUtils.getResourceString(R.string.txt_load_guild), AppUtils.getResourceString(R.string.txt_guild_load_error));
                    return false;
                }
                if (action.equals("ok")) {
                    try {
                        // Errors not caught inside bindGuild are swallowed here, and the guild
                        // layout is still shown, possibly with values from an earlier bind.
                        guildData = new JSONObject(result.getString("data"));

                        bindGuild();
                    } catch (Exception e) {

                    }
                    myGuildLayout.setVisibility(View.VISIBLE);
                    return true;
                }
                return false;
            }
        });
    }


    /**
     * Requires guildData. The keys members, ips, maxa and tota, and the leader entry inside
     * members, are mandatory. A missing one throws JSONException, which stops the binding partway
     * and leaves the views set so far.
     */
    public void bindGuild() {
        try {
            // These listeners are attached only here, so the business and protection buttons do
            // nothing until the first bind reaches this point. Each later bind replaces them.
            businessButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    GuildBusinessDialog.getInstance().show();
                }
            });
            buyProtectionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    GuildProtectionDialog.getInstance().show();
                }
            });
            JSONObject members = guildData.getJSONObject("members");
            // "req" is optional; an empty array makes the request count read 0.
            JSONArray requests = guildData.optJSONArray("req");
            if (requests == null) {
                requests = new JSONArray();
            }
            JSONArray allowedIps = guildData.getJSONArray("ips");
            coLeaderId = guildData.optInt("colead");
            memberAdapter.setMembers(members);
            requestAdapter.setMembers(requests);
            UpdateManager.guildMemberIps = allowedIps;
            UpdateManager.guildId = guildData.optInt("id");
            // Looks up the leader's entry by using the "leader" value as a key into members. If no
            // member has that key, this throws and the remaining fields are not bound.
            JSONObject leader = members.getJSONObject(guildData.optString("leader"));
            int maxa = guildData.getInt("maxa");
            int tota = guildData.getInt("tota");
            // maxa is divided by 10 with integer division, so a maxa of 125 shows "12mbps".
            String maxaLabel = String.valueOf(maxa / 10) + "mbps";
            nameView.setText(guildData.optString("name") + " [" + guildData.optString("pre") + "]");
            sloganView.setText(guildData.optString("slogan"));
            memberCountView.setText(AppUtils.getResourceString(R.string.tit_members_ph, members.length()));
            requestsButton.setText(AppUtils.getResourceString(R.string.txt_requests_ph, requests.length()));
            speedView.setText(maxaLabel);
            newsView.setText(guildData.optString("news"));
            ipView.setText(guildData.optString("dcip"));
            leaderView.setText(leader.optString("user"));
            hotCoinsView.setText(AppUtils.getResourceString(R.string.hc, guildData.optInt("hot_coins")));
            clientAdapter.setEntries(guildData.optJSONArray("lclients"));
            fromAdapter.setEntries(guildData.optJSONArray("lfrom"));
            UserController.hotCoins = guildData.optInt("hot_coins");
            UserController.guildId = guildData.optInt("id");
            // The same "leader" value is read here as an int, while the member lookup used it as a
            // string key.
            UserController.leaderId = guildData.optInt("leader");
            bandwidthBar.setMax(maxa);
            bandwidthBar.setProgress(tota);
            // Guards the division against an empty member map. For example, maxa 100 with 3
            // members gives 33.
            if (members.length() > 0) {
                bandwidthPerMember = maxa / members.length();
            }
            float totalf = tota;
            float maxf = maxa;
            // Converting to floats avoids integer division, which would make every ratio below 1
            // equal to 0. With maxa 0, a positive tota gives Infinity and a red bar, while 0/0
            // gives NaN, which fails every test below and leaves the colour unchanged.
            float progressf = totalf / maxf;

            // The checks run in order and the last match wins. A ratio of 0.6 gives orange, and
            // 0.9 first sets orange and then red.
            if (progressf < 0.5)
                bandwidthBar.setBackgroundColor(AppUtils.getColor(R.color.pBackGreen));
            if (progressf >= 0.5)
                bandwidthBar.setBackgroundColor(AppUtils.getColor(R.color.pBackOrange));
            if (progressf >= 0.85)
                bandwidthBar.setBackgroundColor(AppUtils.getColor(R.color.pBackRed));

        } catch (JSONException e) {
            // The failure is only logged; the user sees no message and the views keep whatever was
            // set before the error.
            e.printStackTrace();
        }
    }
}
