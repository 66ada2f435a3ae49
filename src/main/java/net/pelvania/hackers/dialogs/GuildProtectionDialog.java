/*
 * Shows the guild bank balance and rented bandwidth from GuildPanel.guildData, plus a list of
 * sellers fetched from the server on each opening. The constructor inflates the layout and binds a
 * BandwidthSellerAdapter to the sellers list. show() fills the texts, then calls loadSellers,
 * whose response callback parses the "data" field and passes the array to that adapter.
 * getInstance keeps one dialog per current activity.
 */
package net.pelvania.hackers.dialogs;

import android.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import net.pelvania.hackers.App;
import net.pelvania.hackers.R;
import net.pelvania.hackers.Modules.services.TcpClient;
import net.pelvania.hackers.adapters.BandwidthSellerAdapter;
import net.pelvania.hackers.ui.GuildPanel;
import net.pelvania.hackers.util.AppUtils;
import net.pelvania.hackers.util.DialogUtils;
import net.pelvania.hackers.util.UpdateManager;
import net.pelvania.hackers.util.callbacks.JsonValidator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GuildProtectionDialog {
    private AlertDialog dialog;
    private AlertDialog.Builder dialogBuilder;

    private static GuildProtectionDialog instance;

    public static ListView protectionList;
    public static ListView sellersList;

    private TextView bankText;
    private TextView rentedBandwidthText;

    /**
     * Created once per instance and kept across openings, so every loadSellers response goes to
     * the same adapter that the sellers list is bound to.
     */
    private BandwidthSellerAdapter adapter;

    public GuildProtectionDialog(){
        instance = this;
        adapter = new BandwidthSellerAdapter();

        dialogBuilder = new AlertDialog.Builder(App.getInstance().getCurrentActivity());
        LayoutInflater inflater = App.getInstance().getCurrentActivity().getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_guild_protection, null);
        dialogBuilder.setView(dialogView);
        dialog = dialogBuilder.create();
        dialog.setOwnerActivity(App.getInstance().getCurrentActivity());

        bankText = (TextView)dialogView.findViewById(R.id.gb_bank);
        rentedBandwidthText = (TextView)dialogView.findViewById(R.id.gb_rented_bw);

        protectionList = (ListView)dialogView.findViewById(R.id.lv_protection);
        sellersList = (ListView)dialogView.findViewById(R.id.lv_sellers);

        sellersList.setAdapter(adapter);
    }

    public static GuildProtectionDialog getInstance(){
        if (instance == null || instance.dialog.getOwnerActivity() != App.getInstance().getCurrentActivity())
            instance = new GuildProtectionDialog();

        return instance;
    }

    private void loadSellers() {
        TcpClient.gameClient.sendRequest("guild", "sellers", null, new JsonValidator() {
            @Override
            public boolean validate(JSONObject jsonObject) {
                // Starts empty so that a missing or unparsable "data" field still gives the
                // adapter an empty array rather than none.
                JSONArray jsonArray = new JSONArray();

                try {
                    jsonArray = new JSONArray(jsonObject.optString("data"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                adapter.setSellers(jsonArray);

                return false;
            }
        });
    }

    public void show() {
        JSONObject guildData = GuildPanel.guildData;

        UpdateManager.showDialog(dialog);
        DialogUtils.resizeDialog(dialog, true);

        bankText.setText(AppUtils.getResourceString(R.string.hc, guildData.optInt("hot_coins")));
        // Shown as stored, unlike sold bandwidth in GuildBusinessDialog, which is divided by 10.
        rentedBandwidthText.setText(AppUtils.getResourceString(R.string.bandwidth, guildData.optInt("rented_bw")));

        // The request goes out after the dialog is already visible, so the sellers list fills in
        // whenever the response arrives.
        loadSellers();
    }
}
