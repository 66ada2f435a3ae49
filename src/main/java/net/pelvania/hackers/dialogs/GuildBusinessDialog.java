/*
 * Shows a guild's sales settings (an on/off switch, a price slider and a percentage slider), fills
 * them from GuildPanel.guildData, and pushes changes to the server as "guild" requests. The
 * constructor inflates the layout and wires the listeners. The switch sends at once. Each slider
 * posts a task that sends one second after the user lets go, and a new release cancels the one
 * still pending. Every send also writes the new value into GuildPanel.guildData under an
 * "l"-prefixed key, which show() reads back on the next opening. The icon opens
 * GuildAddCashDialog.
 */
package net.pelvania.hackers.dialogs;

import android.app.AlertDialog;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import net.pelvania.hackers.App;
import net.pelvania.hackers.R;
import net.pelvania.hackers.Modules.services.TcpClient;
import net.pelvania.hackers.ui.GuildPanel;
import net.pelvania.hackers.util.AppUtils;
import net.pelvania.hackers.util.DialogUtils;
import net.pelvania.hackers.util.UpdateManager;

import org.json.JSONException;
import org.json.JSONObject;

public class GuildBusinessDialog {
    private AlertDialog dialog;
    private AlertDialog.Builder dialogBuilder;

    private static GuildBusinessDialog instance;

    public static Switch salesSwitch;
    public static SeekBar priceSlider;
    public static SeekBar percentageSlider;
    private static ImageView addHcIcon;
    public static ListView clientsList;

    private TextView sellPriceText;
    private TextView sellMbText;
    private TextView bankText;
    private TextView soldBandwidthText;

    /**
     * The lowest price. The price slider holds only the offset above it, so progress 500 means
     * 20500. Because it is public and static, changing it shifts both the value shown and the
     * value sent.
     */
    public static int basePrice = 20000;

    public GuildBusinessDialog(){
        instance = this;

        dialogBuilder = new AlertDialog.Builder(App.getInstance().getCurrentActivity());
        LayoutInflater inflater = App.getInstance().getCurrentActivity().getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_guild_business, null);
        dialogBuilder.setView(dialogView);
        dialog = dialogBuilder.create();
        dialog.setOwnerActivity(App.getInstance().getCurrentActivity());

        final Runnable setPriceTask = new Runnable() {
            @Override
            public void run() {
                // The slider is read when the task runs, not when it is posted, so the value sent
                // is the latest one at the end of the delay. Storing it in guildData lets show()
                // restore it without waiting for the server.
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("price", priceSlider.getProgress() + basePrice);
                    GuildPanel.guildData.put("lprice", priceSlider.getProgress() + basePrice);
                } catch (JSONException e) { e.printStackTrace(); }
                TcpClient.gameClient.sendRequest("guild", "setprice", jsonObject);
            }
        };

        final Runnable setPercentageTask = new Runnable() {
            @Override
            public void run() {
                JSONObject jsonObject = new JSONObject();
                try {
                    // The percentage slider is offset by 10, so progress 0 means 10 and progress
                    // 40 means 50, matching the 10..50 clamp in show().
                    jsonObject.put("percentage", percentageSlider.getProgress() + 10);
                    GuildPanel.guildData.put("lamount", percentageSlider.getProgress() + 10);
                } catch (JSONException e) { e.printStackTrace(); }
                TcpClient.gameClient.sendRequest("guild", "setsellbandwidth", jsonObject);
            }
        };

        // Sends slider changes one second after the user stops dragging
        final Handler handler = new Handler();

        bankText = (TextView)dialogView.findViewById(R.id.gb_bank);
        soldBandwidthText = (TextView)dialogView.findViewById(R.id.gb_sold_bw);
        sellPriceText = (TextView)dialogView.findViewById(R.id.gb_sell_price);
        sellMbText = (TextView)dialogView.findViewById(R.id.gb_sell_mb);

        salesSwitch = (Switch)dialogView.findViewById(R.id.gb_switch_sales);
        priceSlider = (SeekBar)dialogView.findViewById(R.id.gb_sell_price_slider);
        percentageSlider = (SeekBar)dialogView.findViewById(R.id.gb_percentage_slider);
        addHcIcon = (ImageView)dialogView.findViewById(R.id.gb_add_hc);
        clientsList = (ListView)dialogView.findViewById(R.id.lv_clients);

        // A click listener rather than a change listener, so the setChecked calls in show() send
        // nothing; only user taps reach the server.
        salesSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Boolean enabled = salesSwitch.isChecked();

                JSONObject jsonObject = new JSONObject();
                try {
                    // Sent as 1 or 0; show() treats only 1 as enabled.
                    jsonObject.put("enabled", (enabled) ? 1 : 0);
                    GuildPanel.guildData.put("lenabled", (enabled) ? 1 : 0);
                } catch (JSONException e) { e.printStackTrace(); }
                TcpClient.gameClient.sendRequest("guild", "sales", jsonObject);
            }
        });

        priceSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // While dragging, only the label changes; nothing is sent until
                // onStopTrackingTouch. The setProgress in show() also lands here.
                sellPriceText.setText(AppUtils.getResourceString(R.string.price_mb_hc, seekBar.getProgress() + basePrice ));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Removing first means a release inside the one-second window replaces the pending
                // send, so quick adjustments end in one request carrying the final value.
                handler.removeCallbacks(setPriceTask);
                handler.postDelayed(setPriceTask, 1000);
            }
        });

        percentageSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                sellMbText.setText(AppUtils.getResourceString(R.string.percentage_mb_hc, seekBar.getProgress() + 10));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) { }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // removeCallbacks only drops this task, so a pending price send and a pending
                // percentage send do not cancel each other despite the shared handler.
                handler.removeCallbacks(setPercentageTask);
                handler.postDelayed(setPercentageTask, 1000);
            }
        });

        addHcIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                GuildAddCashDialog.getInstance().show();
            }
        });

    }

    public static GuildBusinessDialog getInstance(){
        if (instance == null || instance.dialog.getOwnerActivity() != App.getInstance().getCurrentActivity())
            instance = new GuildBusinessDialog();
        
        return instance;
    }
    
    public void show() {
        // optInt gives 0 for a missing key, and the clamps below turn that into the slider's
        // lowest setting.
        JSONObject guildData = GuildPanel.guildData;

        UpdateManager.showDialog(dialog);
        DialogUtils.resizeDialog(dialog, true);

        bankText.setText(AppUtils.getResourceString(R.string.hc, guildData.optInt("hot_coins")));
        // Integer division by 10, so a stored 125 shows as 12.
        soldBandwidthText.setText(AppUtils.getResourceString(R.string.bandwidth, guildData.optInt("sldan") / 10 ));

        int price = guildData.optInt("lprice");
        // A missing or lower price falls back to basePrice, putting the slider at progress 0.
        // There is no upper clamp here.
        if (price < basePrice)
            price = basePrice;

        priceSlider.setProgress(price - basePrice);
        sellPriceText.setText(AppUtils.getResourceString(R.string.price_mb_hc, price));

        int amount = guildData.optInt("lamount");
        // Clamped to 10..50; for example, a stored 0 shows as 10 and a stored 70 shows as 50.
        if (amount < 10) amount = 10;
        if (amount > 50) amount = 50;

        percentageSlider.setProgress(amount - 10);
        sellMbText.setText(AppUtils.getResourceString(R.string.percentage_mb_hc, amount));

        // Cleared first so a reused dialog drops its previous state; only an exact 1 turns the
        // switch on.
        salesSwitch.setChecked(false);
        int enabled = guildData.optInt("lenabled");
        if (enabled == 1)
            salesSwitch.setChecked(true);
    }
}
