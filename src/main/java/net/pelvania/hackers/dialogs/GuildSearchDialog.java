/*
 * Shows a guild lookup dialog that sends a search term to the game server and fills a result panel
 * from the reply. From that panel the user can confirm either a bandwidth rental or a join request
 * for the guild found. The widgets, the guild id and the lease price live in static fields, so the
 * static search code and the listeners act on whichever dialog was built most recently. Callers
 * get the dialog from getInstance and then call show or search. A successful reply stores the id
 * and the price that the rent button and the slider read later.
 */
package net.pelvania.hackers.dialogs;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import net.pelvania.hackers.App;
import net.pelvania.hackers.Controllers.UserController;
import net.pelvania.hackers.R;
import net.pelvania.hackers.Modules.services.TcpClient;
import net.pelvania.hackers.util.AppUtils;
import net.pelvania.hackers.util.DialogUtils;
import net.pelvania.hackers.util.UpdateManager;
import net.pelvania.hackers.util.callbacks.JsonValidator;

import org.json.JSONException;
import org.json.JSONObject;

public class GuildSearchDialog {

    /**
     * The dialog that getInstance returns. The constructor assigns it, so building a
     * GuildSearchDialog directly also replaces it.
     */
    private static GuildSearchDialog instance;
    private AlertDialog.Builder dialogBuilder;
    private AlertDialog dialog;
    /**
     * These widgets are static, though the constructor assigns them through this. Each new dialog
     * overwrites them, and the static doSearch and the reply handler read them.
     */
    private static EditText searchInput;
    private static Button searchButton;
    private static Button requestJoinButton;

    private static LinearLayout loadingFrame;
    private static LinearLayout resultFrame;

    private static TextView memberCountView;
    private static TextView ddosView;
    private static TextView leaderView;
    private static TextView guildNameView;
    private static TextView sloganView;
    private static TextView minRepView;
    private static TextView guildDescView;

    private static ProgressBar attacksBar;

    private static Button rentButton;
    private static LinearLayout rentFrame;
    private static SeekBar percentageSlider;
    private static TextView buyMbView;
    private static TextView availBandView;
    private static TextView bandwidthPriceView;
    private static TextView bandwidthTotalPriceView;
    /**
     * Price per bandwidth unit from the last reply's "lprice". The slider listener multiplies it
     * into the total, and it stays 0 until a search has succeeded.
     */
    private static int leasePrice = 0;

    /**
     * Id of the last guild shown. The rent confirmation sends it, so a rental always targets the
     * latest search result.
     */
    private static int guildId = 0;

    public GuildSearchDialog()
    {
        GuildSearchDialog.instance = this;
        this.dialogBuilder = new AlertDialog.Builder(App.getInstance().getCurrentActivity());
        View dialogView = App.getInstance().getCurrentActivity().getLayoutInflater().inflate(R.layout.dialog_guild_search, null);
        dialogBuilder.setView(dialogView);
        this.dialog = dialogBuilder.create();
        // Records the owner so getInstance can tell when the current activity has changed and
        // build a fresh dialog.
        this.dialog.setOwnerActivity(App.getInstance().getCurrentActivity());
        this.searchInput = (EditText) dialogView.findViewById(R.id.txt_guild_search);
        this.searchButton = (Button) dialogView.findViewById(R.id.btn_guild_search);
        this.requestJoinButton = (Button) dialogView.findViewById(R.id.gs_request_join);
        this.rentButton = (Button) dialogView.findViewById(R.id.btn_gs_rent);
        this.loadingFrame = (LinearLayout) dialogView.findViewById(R.id.frame_search_loading);
        this.resultFrame = (LinearLayout) dialogView.findViewById(R.id.frame_search_result);
        this.rentFrame = (LinearLayout) dialogView.findViewById(R.id.gs_frame_rent);

        this.memberCountView = (TextView) dialogView.findViewById(R.id.tg_member_count);
        this.ddosView = (TextView) dialogView.findViewById(R.id.tg_ddos);
        this.leaderView = (TextView) dialogView.findViewById(R.id.tg_leader);
        this.guildNameView = (TextView) dialogView.findViewById(R.id.tg_name);
        this.sloganView = (TextView) dialogView.findViewById(R.id.tg_slogan);
        this.minRepView = (TextView) dialogView.findViewById(R.id.tg_min_rep);
        this.guildDescView = (TextView) dialogView.findViewById(R.id.tg_guilds_des);
        this.buyMbView = (TextView) dialogView.findViewById(R.id.gs_buy_mb);
        this.availBandView = (TextView) dialogView.findViewById(R.id.gs_avail_band);
        this.bandwidthPriceView = (TextView) dialogView.findViewById(R.id.gs_bw_price);
        this.bandwidthTotalPriceView = (TextView) dialogView.findViewById(R.id.gs_bw_total_price);

        this.attacksBar = (ProgressBar) dialogView.findViewById(R.id.tg_attacks);

        this.percentageSlider = (SeekBar) dialogView.findViewById(R.id.gs_percentage_slider);

        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GuildSearchDialog.doSearch();
            }
        });

        // Rental goes through a confirmation first. The amount sent is progress + 1, because the
        // slider starts at 0 while at least one unit is rented: progress 0 rents 1 unit, progress
        // 4 rents 5.
        rentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogUtils.showConfirmDialogWithCancel(AppUtils.getResourceString(R.string.txt_bandwidth_rental),
                        AppUtils.getResourceString(R.string.msg_rent_bandwith_terms), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                            JSONObject data = new JSONObject();

                            try {
                                // guildId is read when the user confirms, not when the listener is
                                // attached, so it holds whatever the most recent reply stored.
                                data.put("id", guildId);
                                data.put("amount", percentageSlider.getProgress() + 1);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // Sent without waiting for a reply. The button is then hidden so the
                            // rental can't be sent twice, and doSearch shows it again for the next
                            // search.
                            TcpClient.gameClient.send("guild", "rent", data);
                            rentButton.setVisibility(View.GONE);
                        }
                },
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            // Cancelling closes only the confirmation; the search dialog stays
                            // open.
                            dialog.dismiss();
                        }
                });
            }
        });

        percentageSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The label and the total both use progress + 1. With leasePrice 30 and progress 4, the
                // total shows 150.
                buyMbView.setText(AppUtils.getResourceString(R.string.percentage_mb_hc_buy, new Object[]{(progress + 1)}));
                bandwidthTotalPriceView.setText(AppUtils.getResourceString(R.string.hc, new Object[]{(progress + 1) * leasePrice}));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    /**
     * Creates the dialog on first use; later calls return the same object until the constructor
     * runs again or another activity is current.
     */
    public static GuildSearchDialog getInstance()
    {
        // Any dialog built for another activity is replaced, because it is tied to the activity
        // that was current when it was built.
        if(GuildSearchDialog.instance == null || GuildSearchDialog.instance.dialog.getOwnerActivity() != App.getInstance().getCurrentActivity())
            GuildSearchDialog.instance = new GuildSearchDialog();

        return GuildSearchDialog.instance;
    }

    private static void doSearch()
    {
        // The term is taken as typed. An empty input is sent as an empty string.
        final String searchKey = GuildSearchDialog.searchInput.getText().toString();
        JSONObject data = new JSONObject();
        try {
            data.put("term", searchKey);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The spinner goes up and the old result comes down before the request goes out, so stale
        // guild data is never shown while waiting. The rent button is re-shown here after a
        // previous rental hid it.
        GuildSearchDialog.loadingFrame.setVisibility(View.VISIBLE);
        GuildSearchDialog.resultFrame.setVisibility(View.GONE);
        GuildSearchDialog.rentButton.setVisibility(View.VISIBLE);
        TcpClient.gameClient.sendForResult("guild", "search", data, new JsonValidator() {
            @Override
            public boolean validate(JSONObject reply) {

                try {
                    // The reply's "data" is a JSON string parsed into an object before the action
                    // is checked. If it won't parse, control jumps to the catch, the result stays
                    // hidden, and only the spinner is cleared.
                    JSONObject guild = new JSONObject(reply.optString("data"));
                    String action = reply.optString("action");
                    // Only the "data" action fills the panel. Any other action just clears the
                    // spinner below.
                    if (action.equals("data")) {
                        // maxa and tota use getInt, so if either is missing the handler throws
                        // before anything is shown. The other fields use optInt and fall back to
                        // 0.
                        int maxa = guild.getInt("maxa");
                        int tota = guild.getInt("tota");
                        int memberCount = guild.optInt("totu");
                        // maxa is in tenths of a megabit per second and is cut down by integer
                        // division: 125 gives "12mbps".
                        String maxaLabel = String.valueOf(maxa / 10) + "mbps";

                        GuildSearchDialog.resultFrame.setVisibility(View.VISIBLE);
                        GuildSearchDialog.memberCountView.setText(String.valueOf(memberCount));
                        GuildSearchDialog.ddosView.setText(maxaLabel);
                        GuildSearchDialog.leaderView.setText(guild.optString("leader"));
                        GuildSearchDialog.guildNameView.setText(guild.optString("name") + " [" + guild.optString("pre") + "]");
                        GuildSearchDialog.sloganView.setText(guild.optString("slogan"));
                        // These two values feed the rent button and the slider listener after this
                        // handler returns.
                        GuildSearchDialog.guildId = guild.optInt("id");
                        GuildSearchDialog.leasePrice = guild.optInt("lprice");
                        // Free bandwidth is the capacity "maxan" minus the amount already leased
                        // "sldan", in the same tenths. For example, 500 and 180 give 32.
                        int availBandMb = (guild.optInt("maxan") - guild.optInt("sldan")) / 10;
                        GuildSearchDialog.bandwidthPriceView.setText(AppUtils.getResourceString(R.string.hc, new Object[]{GuildSearchDialog.leasePrice}));
                        GuildSearchDialog.availBandView.setText(AppUtils.getResourceString(R.string.bandwidth, new Object[]{availBandMb}));
                        // The bar shows used attack capacity against the total, both in raw
                        // tenths.
                        GuildSearchDialog.attacksBar.setMax(maxa);
                        GuildSearchDialog.attacksBar.setProgress(tota);
                        GuildSearchDialog.rentFrame.setVisibility(View.VISIBLE);

                        // Rental is hidden when the guild id equals UserController.guildId, or when
                        // the user's guildStatus is anything but guildStatusNone.
                        if(guild.optInt("id") == UserController.guildId || UserController.guildStatus != UserController.guildStatusNone)
                        {
                            GuildSearchDialog.rentFrame.setVisibility(View.GONE);
                        }

                        // maxUnits is the number of units the user can pay for, capped at the free
                        // bandwidth. With 1000 cash, a price of 30 and 32 free, it is 33, then
                        // capped to 32. The slider max becomes 31, so progress + 1 spans 1 to 32.
                        // With a price of 0, maxUnits stays 0.
                        int maxUnits = 0;
                        if(GuildSearchDialog.leasePrice > 0)
                        {
                            maxUnits = UserController.cash / GuildSearchDialog.leasePrice;

                            if(maxUnits > availBandMb)
                                maxUnits = availBandMb;
                        }
                        GuildSearchDialog.percentageSlider.setMax(maxUnits - 1);
                        GuildSearchDialog.percentageSlider.setProgress(0);

                        // The colour comes from tota/maxa, and later checks overwrite earlier
                        // ones. 0.9 sets orange and then red, 0.6 stays orange, 0.3 is green. When
                        // maxa is 0 the colour is left as it was.
                        if (maxa > 0) {
                            float ddosPercent = (float) tota / maxa;

                            if (ddosPercent < 0.50) {
                                GuildSearchDialog.attacksBar.setBackgroundColor(AppUtils.getColor(R.color.pBackGreen));
                            }
                            if (ddosPercent >= 0.50) {
                                GuildSearchDialog.attacksBar.setBackgroundColor(AppUtils.getColor(R.color.pBackOrange));
                            }
                            if (ddosPercent >= 0.85) {
                                GuildSearchDialog.attacksBar.setBackgroundColor(AppUtils.getColor(R.color.pBackRed));
                            }
                        }

                        // Minimum reputation: the per-member attack share less a fifth of it
                        int bandwidthPerMember = 0;
                        // The field name is kept as it stands, but the value is maxa per member.
                        // For example, maxa 1000 and 8 members give 125; its fifth is 25, so 100
                        // is the minimum. With no members the minimum is 0.
                        if (memberCount > 0) {
                            bandwidthPerMember = maxa / memberCount;
                        }
                        int oneFifth = bandwidthPerMember / 5;
                        int minReputation = bandwidthPerMember - oneFifth;

                        GuildSearchDialog.minRepView.setText(String.valueOf(minReputation));
                        // "gd" is shown as an integer, and 0 when it is missing.
                        GuildSearchDialog.guildDescView.setText(String.valueOf(guild.optInt("gd")));

                        GuildSearchDialog.resultFrame.setVisibility(View.VISIBLE);
                        // Join is offered only when minReputation is at most UpdateManager.reputation
                        // and UpdateManager.guildId is 0.
                        if (minReputation <= UpdateManager.reputation && UpdateManager.guildId == 0) {
                            GuildSearchDialog.requestJoinButton.setVisibility(View.VISIBLE);
                        } else {
                            GuildSearchDialog.requestJoinButton.setVisibility(View.GONE);
                        }

                        // The listener is replaced on every successful reply. It captures this
                        // reply's guild object, so a join request sends that guild's id rather
                        // than the static guildId.
                        GuildSearchDialog.requestJoinButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                DialogUtils.showConfirmDialogWithCancel(AppUtils.getResourceString(R.string.txt_important_info),
                                        AppUtils.getResourceString(R.string.txt_how_to_leave),
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int id) {

                                                JSONObject data = new JSONObject();
                                                try {
                                                    data.put("id", guild.optInt("id"));
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }
                                                // The join request is sent without waiting for a
                                                // reply. The button is then hidden so the same
                                                // request isn't sent again.
                                                TcpClient.gameClient.send("guild", "request", data);
                                                GuildSearchDialog.requestJoinButton.setVisibility(View.GONE);
                                            }
                                        },
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.dismiss();
                                            }
                                        });
                            }
                        });
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Runs after every reply, whether it was parsed, ignored or failed, so the spinner
                // never stays up.
                GuildSearchDialog.loadingFrame.setVisibility(View.GONE);
                return false;
            }
        });
    }
    /**
     * Shows the dialog resized and hides any previous result.
     */
    public void show()
    {
        UpdateManager.showDialog(this.dialog);
        DialogUtils.resizeDialog(this.dialog, true);
        // Hiding the result after showing means an old result is never visible when the dialog
        // reopens.
        this.resultFrame.setVisibility(View.GONE);
    }

    public void search(String key)
    {
        // The text is set before doSearch runs, so the request uses this key and not the user's
        // earlier input.
        this.searchInput.setText(key);
        this.show();
        GuildSearchDialog.doSearch();
    }
}
