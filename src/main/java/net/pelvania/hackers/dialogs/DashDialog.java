/*
 * Shows a dialog with a DASH address, balance and BB price fetched from the server, plus buttons
 * to copy the address, open an address lookup page, convert the balance and open a help page. One
 * static instance is cached and rebuilt whenever the current activity is no longer the dialog's
 * owner. show() hides the convert and copy controls and calls loadDashInfo, whose response
 * callback fills the texts and reveals both controls. A convert click hides its button, sends the
 * conversion request, then reloads the info 2000 ms later.
 */
package net.pelvania.hackers.dialogs;

import android.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import net.pelvania.hackers.App;
import net.pelvania.hackers.R;
import net.pelvania.hackers.commandCenter;
import net.pelvania.hackers.Modules.services.TcpClient;
import net.pelvania.hackers.util.AppUtils;
import net.pelvania.hackers.util.DialogUtils;
import net.pelvania.hackers.util.UpdateManager;
import net.pelvania.hackers.util.callbacks.JsonValidator;

import org.json.JSONException;
import org.json.JSONObject;

public class DashDialog {

    /**
     * Cached dialog; set by the constructor itself and replaced by getInstance when the owner
     * activity changes.
     */
    private static DashDialog instance;

    private AlertDialog.Builder builder;
    private AlertDialog dialog;

    private TextView addressText;
    private TextView balanceText;
    private TextView bbPriceText;

    private Button convertButton;
    private Button helpButton;

    private ImageView copyAddressButton;
    private ImageView addressUrlButton;

    public DashDialog() {

        // Assigning here means even a direct new DashDialog() becomes the cached instance.
        instance = this;

        builder = new AlertDialog.Builder(App.getInstance().getCurrentActivity());
        LayoutInflater inflater = App.getInstance().getCurrentActivity().getLayoutInflater();
        View dialogLayout = inflater.inflate(R.layout.dialog_dash, null);
        builder.setView(dialogLayout);

        dialog = builder.create();
        // The owner recorded here is what getInstance compares with the current activity.
        dialog.setOwnerActivity(App.getInstance().getCurrentActivity());


        addressText = (TextView)dialogLayout.findViewById(R.id.dash_address);
        balanceText = (TextView)dialogLayout.findViewById(R.id.dash_balance);
        bbPriceText = (TextView)dialogLayout.findViewById(R.id.bb_per_dash);

        convertButton = (Button)dialogLayout.findViewById(R.id.dash_convert);
        helpButton = (Button)dialogLayout.findViewById(R.id.dash_help);

        copyAddressButton = (ImageView)dialogLayout.findViewById(R.id.dash_copy_address);
        addressUrlButton = (ImageView)dialogLayout.findViewById(R.id.dash_address_url);

        copyAddressButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                AppUtils.copyToClipboard(addressText.getText().toString(), "Target");
                Toast toast = Toast.makeText(App.getInstance().getCurrentActivity(), AppUtils.getResourceString(R.string.txt_copied_to_clip), Toast.LENGTH_SHORT);
                toast.show();
            }
        });

        addressUrlButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                // The displayed address is placed between the page prefix and the ".htm" suffix as
                // is, with no encoding.
                AppUtils.openUrl("https://chainz.cryptoid.info/dash/address.dws?" + addressText.getText().toString() + ".htm",
                        commandCenter.getInstance());
            }
        });

        convertButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Hiding the button blocks a second conversion request until a later successful
                // loadDashInfo response makes it visible again.
                convertButton.setVisibility(View.GONE);
                TcpClient.ApiClient.sendRequest("user", "convertDash");

                // The delayed reload is the only path that shows the convert button again, so if
                // no getDash response arrives it stays hidden.
                commandCenter.getInstance().handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        loadDashInfo();
                    }
                }, 2000);
            }
        });

        // Stays hidden until a getDash response fills in the convertible amount.
        convertButton.setVisibility(View.GONE);

        helpButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                AppUtils.openUrl("https://forum.example/viewtopic.php?f=3&t=756",
                        commandCenter.getInstance());
            }
        });

    }


    public static DashDialog getInstance() {
        // Example: after the user moves to another activity, the old dialog's owner no longer
        // matches, so a fresh dialog is inflated against the new activity.
        if (instance == null || instance.dialog.getOwnerActivity() != App.getInstance().getCurrentActivity()) {
            instance = new DashDialog();
        }
        return instance;
    }

    public void show() {
        UpdateManager.showDialog(dialog);
        DialogUtils.resizeDialog(dialog, true);
        // Both controls are hidden before each fetch so they reappear only once new values are
        // filled in.
        convertButton.setVisibility(View.GONE);
        copyAddressButton.setVisibility(View.GONE);
        loadDashInfo();
    }

    public void loadDashInfo() {
        TcpClient.ApiClient.sendRequest("user", "getDash", null, new JsonValidator() {
            @Override
            public boolean validate(JSONObject response) {
                try {
                    // "data" holds a JSON string, not an object; if it is missing, optString gives
                    // "" and parsing throws, leaving the texts unchanged and both buttons hidden.
                    JSONObject dashInfo = new JSONObject(response.optString("data"));
                    addressText.setText(dashInfo.optString("address"));
                    balanceText.setText(dashInfo.optString("dash") + " DASH");
                    bbPriceText.setText(dashInfo.optString("bbprice") + " BB per DASH");
                    // optInt yields 0 when "bbs" is absent, so the button then offers to convert 0
                    // BB.
                    convertButton.setText(AppUtils.getResourceString(R.string.fmt_convert_to_x_bb, dashInfo.optInt("bbs")));
                    convertButton.setVisibility(View.VISIBLE);
                    copyAddressButton.setVisibility(View.VISIBLE);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // The same true is returned whether parsing succeeded or failed.
                return true;
            }
        });
    }


}
