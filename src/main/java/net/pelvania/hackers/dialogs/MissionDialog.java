/*
 * Builds a form for creating a mission: title, description, payout, penalty, number of copies, and
 * a win objective picked by radio buttons (winType 1 to 3) and an action spinner. buildMission
 * reads the inputs, clamps them and writes clamped values back into the fields, updates the price
 * and report labels, and returns the mission JSON. Key and spinner listeners call it with isFinal
 * false as a live preview; the create button calls it with isFinal true, which adds the payout
 * minimum and target IP checks, then sends the result to the server. The constructor only finds
 * views; setupListeners wires the handlers and also shows the dialog, so both are needed. Unlike
 * the other dialogs, no static instance is kept.
 */
package net.pelvania.hackers.dialogs;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import net.pelvania.hackers.App;
import net.pelvania.hackers.R;
import net.pelvania.hackers.Modules.services.TcpClient;
import net.pelvania.hackers.util.AppUtils;
import net.pelvania.hackers.util.Dialogs;
import net.pelvania.hackers.util.DialogUtils;
import net.pelvania.hackers.util.UpdateManager;
import net.pelvania.hackers.util.callbacks.JsonValidator;
import net.pelvania.hackers.util.filters.RangeInputFilter;

import org.json.JSONException;
import org.json.JSONObject;

public class MissionDialog {


    private AlertDialog dialog;
    /**
     * Set by the radio listeners to 1 (action), 2 (message) or 3 (file); only type 1 adds
     * objective fields and a list price in buildMission.
     */
    private Integer winType = 1;

    private AlertDialog.Builder builder;

    /**
     * Lets anonymous callbacks reach this dialog, where this would refer to the callback object.
     */
    private MissionDialog self = this;


    private LinearLayout actionFrame;
    private LinearLayout messageFrame;
    private LinearLayout fileFrame;

    /**
     * These object frames are switched per selected action by the action spinner listener.
     */
    private LinearLayout countFrame;
    private LinearLayout targetFrame;
    private LinearLayout whatFrame;
    private LinearLayout timeFrame;
    private LinearLayout sourceFrame;
    private LinearLayout filenameFrame;


    private RadioButton actionRadio;
    private RadioButton messageRadio;
    private RadioButton fileRadio;

    private Button createButton;

    private TextView listPriceText;
    private TextView payoutPriceText;
    private TextView totalPriceText;

    private EditText titleInput;
    private EditText descriptionInput;
    private EditText payoutInput;
    private EditText penaltyInput;
    private EditText copiesInput;

    // win 1
    private Spinner actionSpinner;
    private Spinner objectSpinner;
    private EditText dayInput;
    private EditText monthInput;
    private EditText yearInput;
    private EditText hourInput;
    private EditText minuteInput;
    private EditText countInput;
    private EditText targetIpInput;
    private EditText sourceIpInput;
    private EditText filenameInput;
    private ImageView pasteTargetButton;
    private ImageView pasteSourceButton;
    private ImageView pasteFilenameButton;


    private TextView reportSuccessText;
    private TextView reportFailText;
    private TextView reportMinText;
    private TextView reportMaxText;


    /**
     * Inflates the layout and attaches input filters only; no owner activity is set and nothing is
     * shown until setupListeners runs.
     */
    public MissionDialog() {
        builder = new AlertDialog.Builder(App.getInstance().getCurrentActivity());
        LayoutInflater inflater = App.getInstance().getCurrentActivity().getLayoutInflater();
        View dialogLayout = inflater.inflate(R.layout.dialog_create_mission, null);
        builder.setView(dialogLayout);

        dialog = builder.create();

        titleInput = (EditText)dialogLayout.findViewById(R.id.nm_title);
        descriptionInput = (EditText)dialogLayout.findViewById(R.id.nm_description);
        payoutInput = (EditText)dialogLayout.findViewById(R.id.nm_payout_hc);
        penaltyInput = (EditText)dialogLayout.findViewById(R.id.nm_penalty_hc);
        // Besides this filter, buildMission clamps the penalty to 90% of the payout and to
        // 5000000.
        penaltyInput.setFilters(new InputFilter[]{new RangeInputFilter(1, 10000000)});
        copiesInput = (EditText)dialogLayout.findViewById(R.id.nm_copies);

        // win type : collect, delete
        dayInput = (EditText)dialogLayout.findViewById(R.id.cm_win_1_time_day);
        dayInput.setFilters(new InputFilter[]{new RangeInputFilter(1, 31)});
        monthInput = (EditText)dialogLayout.findViewById(R.id.cm_win_1_time_month);
        monthInput.setFilters(new InputFilter[]{new RangeInputFilter(1, 12)});
        yearInput = (EditText)dialogLayout.findViewById(R.id.cm_win_1_time_year);
        yearInput.setFilters(new InputFilter[]{new RangeInputFilter(16, 25)});
        hourInput = (EditText)dialogLayout.findViewById(R.id.cm_win_1_time_hour);
        hourInput.setFilters(new InputFilter[]{new RangeInputFilter(1, 12)});
        minuteInput = (EditText)dialogLayout.findViewById(R.id.cm_win_1_time_minute);
        minuteInput.setFilters(new InputFilter[]{new RangeInputFilter(0, 59)});

        countInput = (EditText)dialogLayout.findViewById(R.id.cm_win_1_count);
        countInput.setFilters(new InputFilter[]{new RangeInputFilter(0, 100)});

        targetIpInput = (EditText)dialogLayout.findViewById(R.id.win_target_ip);

        sourceIpInput = (EditText)dialogLayout.findViewById(R.id.win_source_ip);

        filenameInput = (EditText)dialogLayout.findViewById(R.id.cm_win_1_file);

        actionRadio = (RadioButton) dialogLayout.findViewById(R.id.cm_r_action);
        messageRadio = (RadioButton) dialogLayout.findViewById(R.id.cm_r_msg);
        fileRadio = (RadioButton) dialogLayout.findViewById(R.id.cm_r_file);


        actionFrame = (LinearLayout) dialogLayout.findViewById(R.id.cm_win_action_frame);
        messageFrame = (LinearLayout) dialogLayout.findViewById(R.id.cm_win_msg_frame);
        fileFrame = (LinearLayout) dialogLayout.findViewById(R.id.cm_win_file_frame);
        countFrame = (LinearLayout) dialogLayout.findViewById(R.id.cm_win_1_count_frame);
        targetFrame = (LinearLayout) dialogLayout.findViewById(R.id.cm_win_1_target_frame);
        whatFrame = (LinearLayout) dialogLayout.findViewById(R.id.cm_win_1_what_frame);
        timeFrame = (LinearLayout) dialogLayout.findViewById(R.id.cm_win_1_time_frame);
        sourceFrame = (LinearLayout) dialogLayout.findViewById(R.id.cm_win_1_source_frame);
        filenameFrame = (LinearLayout) dialogLayout.findViewById(R.id.cm_win_1_fname_frame);

        actionSpinner = (Spinner)dialogLayout.findViewById(R.id.win_on_list_actions);
        objectSpinner = (Spinner)dialogLayout.findViewById(R.id.win_on_list_objects);

        createButton = (Button) dialogLayout.findViewById(R.id.btn_create_missions);

        pasteTargetButton = (ImageView)dialogLayout.findViewById(R.id.win_paste_target);
        pasteSourceButton = (ImageView)dialogLayout.findViewById(R.id.win_paste_source);
        pasteFilenameButton = (ImageView)dialogLayout.findViewById(R.id.win_paste_filename);


        listPriceText = (TextView) dialogLayout.findViewById(R.id.cm_list_price);
        payoutPriceText = (TextView) dialogLayout.findViewById(R.id.cm_payout_price);
        totalPriceText = (TextView) dialogLayout.findViewById(R.id.cm_total_price);

        reportSuccessText = (TextView)dialogLayout.findViewById(R.id.cp_rep_success);
        reportFailText = (TextView)dialogLayout.findViewById(R.id.cp_rep_fail);
        reportMinText = (TextView)dialogLayout.findViewById(R.id.cp_rep_min);
        reportMaxText = (TextView)dialogLayout.findViewById(R.id.cp_rep_max);
    }

    /**
     * Called by each radio listener before showing its own frame, so only the chosen frame is left
     * visible.
     */
    private void hideActionFrames() {
        actionFrame.setVisibility(View.GONE);
        messageFrame.setVisibility(View.GONE);
        fileFrame.setVisibility(View.GONE);
    }

    /**
     * Called before the spinner listener shows the frames for the new action, so frames from the
     * previous action do not linger.
     */
    private void hideObjectFrames() {
        whatFrame.setVisibility(View.GONE);
        countFrame.setVisibility(View.GONE);
        targetFrame.setVisibility(View.GONE);
        timeFrame.setVisibility(View.GONE);
        sourceFrame.setVisibility(View.GONE);
        filenameFrame.setVisibility(View.GONE);
    }

    /**
     * Also rewrites out-of-range inputs and updates the price labels, even when isFinal is false,
     * so each preview call can change field text and cursor position.
     */
    public JSONObject buildMission(boolean isFinal) throws MissionException, JSONException {

        JSONObject mission = new JSONObject();
        mission.put("title", titleInput.getText().toString());
        mission.put("description", descriptionInput.getText().toString());

        // Zero is kept when parsing fails, for example on an empty or non-numeric field, because
        // the catch blocks below swallow the exception.
        Double payout = new Double(0);
        Double penalty = new Double(0);
        Double totalPrice = new Double(0);

        try {
            payout = Double.parseDouble(payoutInput.getText().toString());
        } catch (Exception e) {}


        if (payout > 10000000) {
            payout = 10000000.0;
            payoutInput.setText(String.valueOf(payout.intValue()));
            // The cursor moves to the end after the rewrite so typing continues after the clamped
            // value.
            payoutInput.setSelection(payoutInput.getText().length());
        }

        // Checked only for the final build, so the preview accepts values such as 500 while the
        // user is still typing.
        if (payout < 1000 && isFinal) {
            throw new MissionException("Payout must be 1000 at least");
        }
        // intValue truncates: a payout of 1500.9 is sent as 1500.
        mission.put("payout", payout.intValue());

        try {
            penalty = Double.parseDouble(penaltyInput.getText().toString());
        } catch (Exception e) {}

        // The penalty is capped at 90% of the payout and at 5000000. For example, a payout of 2000
        // allows a penalty of at most 1800.
        if ((penalty > 5000000)||(penalty > payout*0.9)) {
            penalty = Math.min(payout*0.9, 5000000);
            penaltyInput.setText(String.valueOf(penalty.intValue()));
            penaltyInput.setSelection(penaltyInput.getText().length());
        }

        // Runs after the cap, which matters for a negative payout: payout -100 gives a cap of -90,
        // the penalty becomes -90, and this step resets it to 0.
        if (penalty < 0) {
            penalty = 0.0;
            penaltyInput.setText(String.valueOf(penalty.intValue()));
            penaltyInput.setSelection(penaltyInput.getText().length());
        }
        mission.put("penalty", penalty.intValue());

        Integer copies = 0;
        try {
            copies = Integer.parseInt(copiesInput.getText().toString());
        } catch (Exception e) {}


        // Over 100 is clamped and written back; values of 0 or below become 1 without touching the
        // field, so an empty field stays empty but counts as one copy.
        if (copies > 100) {
            copies = 100;
            copiesInput.setText("100");
            copiesInput.setSelection(copiesInput.getText().length());
        }

        if (copies <= 0) {
            copies = 1;
        }

        mission.put("copies", copies);

        /**
         * WIN OBJECTIVE VALUES
         */
        Integer count = 0;

        try {
            count = Integer.parseInt(countInput.getText().toString());
        } catch (Exception e) {}

        // An empty field stays empty while still counting as 1; a typed "0" is rewritten to "1".
        if (count < 1) {
            count = 1;
            if (!(countInput.getText().toString().equals(""))) {
                countInput.setText(String.valueOf(1));
                countInput.setSelection(countInput.getText().length());
            }
        }

        if (count > 100) {
            count = 100;
            countInput.setText(String.valueOf(100));
            countInput.setSelection(countInput.getText().length());
        }

        Integer listPrice = 0;

        // Both spinners must have a selected item, since toString is called on the selection
        // directly.
        String selectedObject = objectSpinner.getSelectedItem().toString();
        String selectedAction = actionSpinner.getSelectedItem().toString();
        String targetIp = targetIpInput.getText().toString();
        if (winType == 1) {

            // Collect costs 1000, forces count to 1 and fixes the object to "miner"; delete costs
            // 1500 and uses the chosen object; log time and source IP deletes cost 2500; file
            // delete costs 2000; any other action leaves the list price at 0.
            if (selectedAction.equals("collect")) {
                listPrice = 1000;
                count = 1;
                mission.put("wo_1_object", "miner");
            } else if (selectedAction.equals("delete")) {
                listPrice = 1500;
                mission.put("wo_1_object", selectedObject);
            } else if (selectedAction.equals("delete_log_time")) {
                listPrice = 2500;
            } else if (selectedAction.equals("delete_log_source_ip")) {
                listPrice = 2500;
            } else if (selectedAction.equals("delete_file")) {
                listPrice = 2000;
            }

            // Only an empty string is rejected, and only on the final build; in preview an empty
            // target is still put into the mission.
            if (targetIp.equals("") && isFinal) {
                throw new MissionException("Invalid or no IP");
            } else {
                mission.put("ip_target", targetIp);
            }

        } else if (winType == 2) {

        } else if (winType == 3) {

        }

        // These keys are added for every winType, and wo_1_action comes from the action spinner
        // even when type 2 or 3 is selected.
        mission.put("c_win_type", winType);
        mission.put("wo_1_count", count);
        mission.put("wo_1_action", selectedAction);

        listPriceText.setText(String.valueOf(listPrice));
        payoutPriceText.setText(String.valueOf(payout.intValue()));
        // Example: delete (1500) with payout 2000, 3 copies and count 2 gives 1500 + 2000*3*2 =
        // 13500.
        totalPrice = listPrice + payout*copies*count;
        totalPriceText.setText(String.valueOf(totalPrice.intValue()));
        // Integer division: a payout of 2000 shows a report maximum of 40 and a minimum of 20.
        reportMaxText.setText(String.valueOf(payout.intValue()/50));
        reportMinText.setText(String.valueOf(payout.intValue()/100));

        // Example: payout 50000 gives 5 and 2; payout 30000 gives 3, which is below the floor, so
        // the labels show 4 and 1 instead.
        int rs = payout.intValue() / 10000;
        int rf = payout.intValue() / 20000;

        if (rs < 4) {
            rs = 4;
            rf = 1;
        }

        reportSuccessText.setText(String.valueOf(rs));
        reportFailText.setText(String.valueOf(rf));

        return mission;
    }



    /**
     * Must be called after construction, since it both wires the handlers and shows the dialog;
     * the constructor alone leaves the form unwired and hidden.
     */
    public void setupListeners() {



        actionRadio.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                hideActionFrames();
                actionFrame.setVisibility(View.VISIBLE);
                // This value selects the branch buildMission uses for the objective fields and
                // list price.
                winType = 1;
            }
        });

        messageRadio.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                hideActionFrames();
                messageFrame.setVisibility(View.VISIBLE);
                winType = 2;
            }
        });

        fileRadio.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                hideActionFrames();
                fileFrame.setVisibility(View.VISIBLE);
                winType = 3;
            }
        });


        // Each key event refreshes the preview; the listener runs before the field handles the
        // key, so a down event still sees the old text while the following up event sees the new
        // character. Returning false lets the field still process the key.
        payoutInput.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode,KeyEvent key) {
                try {
                    buildMission(false);
                } catch (JSONException e) {
                    // Preview errors are only logged; validation messages are shown only by the
                    // create button.
                    e.printStackTrace();
                } catch (MissionException e) {
                    e.printStackTrace();
                }
                return false;
            }

        });

        copiesInput.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode,KeyEvent key) {
                try {
                    buildMission(false);
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (MissionException e) {
                    e.printStackTrace();
                }
                return false;
            }

        });

        countInput.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode,KeyEvent key) {
                try {
                    buildMission(false);
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (MissionException e) {
                    e.printStackTrace();
                }
                return false;
            }

        });

        actionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                hideObjectFrames();
                String selectedAction = actionSpinner.getSelectedItem().toString();

                // Collect shows only the target frame; each delete action shows target and count
                // plus its own detail frame (object, time, source IP or file name).
                if (selectedAction.equals("collect")) {
                    targetFrame.setVisibility(View.VISIBLE);
                } else if (selectedAction.equals("delete")) {
                    whatFrame.setVisibility(View.VISIBLE);
                    countFrame.setVisibility(View.VISIBLE);
                    targetFrame.setVisibility(View.VISIBLE);
                } else if (selectedAction.equals("delete_log_time")) {
                    timeFrame.setVisibility(View.VISIBLE);
                    countFrame.setVisibility(View.VISIBLE);
                    targetFrame.setVisibility(View.VISIBLE);
                } else if (selectedAction.equals("delete_log_source_ip")) {
                    sourceFrame.setVisibility(View.VISIBLE);
                    countFrame.setVisibility(View.VISIBLE);
                    targetFrame.setVisibility(View.VISIBLE);
                } else if (selectedAction.equals("delete_file")) {
                    filenameFrame.setVisibility(View.VISIBLE);
                    countFrame.setVisibility(View.VISIBLE);
                    targetFrame.setVisibility(View.VISIBLE);
                }

                try {
                    // Refreshing after a selection change keeps the list price and total in step
                    // with the chosen action.
                    buildMission(false);
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (MissionException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                try {
                    buildMission(false);
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (MissionException e) {
                    e.printStackTrace();
                }
            }

        });


        createButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                JSONObject mission = null;

                try {
                    // Validation failures throw here before any request is sent and are reported
                    // by the MissionException handler below.
                    mission = buildMission(true);

                    final ProgressDialog ringProgressDialog = new ProgressDialog(App.getInstance().getCurrentActivity());
                    ringProgressDialog.setTitle("Loading...");
                    ringProgressDialog.setMessage("Loading connections log ...");
                    ringProgressDialog.setCancelable(false);
                    ringProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

                    // Create a validator to handle the server response
                    TcpClient.ApiClient.sendRequest("mission", "create", mission, new JsonValidator() {
                        @Override
                        public boolean validate(JSONObject response) {
                            ringProgressDialog.dismiss();
                            // True only when the response's controller is "ok"; every other
                            // response returns false and leaves the form open.
                            boolean consumed = false;
                            if (response.optString("controller").equals("ok")) {

                                DialogUtils.showConfirmDialog("Mission created!",
                                        "Your mission has been created!", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                dialogInterface.dismiss();
                                            }
                                        });
                                // self is needed because this here would be the validator, not the
                                // dialog.
                                self.close();
                                consumed = true;
                            }
                            return consumed;
                        }
                    });

                    // Shown after the request is handed off; the response callback dismisses it.
                    ringProgressDialog.show();



                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (MissionException e) {
                    // The alert shows the validation message, for example "Payout must be 1000 at
                    // least".
                    Dialogs.showAlert("Create mission failed!", "Can't create mission:\n\n" + e.getMessage());
                    e.printStackTrace();
                }



            }
        });


        // The dialog appears only here, so a MissionDialog is not visible until setupListeners
        // runs.
        UpdateManager.showDialog(dialog);
        DialogUtils.resizeDialog(dialog, true);

        pasteTargetButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Replaces the target IP with the clipboard text; the source and file name buttons
                // below do the same for their fields.
                targetIpInput.setText(AppUtils.getClipboardText());
            }
        });

        pasteSourceButton.setOnClickListener(new View.OnClickListener() {
             public void onClick(View view) {
                 sourceIpInput.setText(AppUtils.getClipboardText());
             }
         });

        pasteFilenameButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                filenameInput.setText(AppUtils.getClipboardText());
            }
        });

    }


    /**
     * No instance is cached, so showing the form again takes a new MissionDialog followed by
     * setupListeners.
     */
    public void close() {
        dialog.dismiss();
    }


    /**
     * Carries a validation message from a final buildMission call to the create handler's alert;
     * preview callers only log it.
     */
    private class MissionException extends Exception {

        public MissionException (String message) {
            super(message);
        }

        }


}
