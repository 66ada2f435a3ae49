/*
 * Drives the remote-connection screen of a game client. It binds views from a supplied root
 * layout, switches between the connection manager frame and the remote frame, and shows only the
 * remote functions that the gateway JSON lists. showConnected is the entry point once a connection
 * exists: it fills the texts, hides every function frame, re-shows those named in data.function,
 * and wires click listeners that send requests through TcpClient.gameClient and fill the shared
 * resultList with one of several adapters when the reply arrives. A one-second trace countdown
 * runs on a Handler after startTraceTimer is called, and disconnect stops it, flushes the
 * registered completion callbacks and restores the manager frame once the server replies.
 */
package net.pelvania.hackers.connection;

import android.app.ProgressDialog;
import android.os.Handler;
import android.text.Html;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;

import net.pelvania.hackers.App;
import net.pelvania.hackers.R;
import net.pelvania.hackers.adapters.DatabaseRecordAdapter;
import net.pelvania.hackers.adapters.DatabaseRowAdapter;
import net.pelvania.hackers.adapters.FileListAdapter;
import net.pelvania.hackers.adapters.HardwareListAdapter;
import net.pelvania.hackers.adapters.LogListAdapter;
import net.pelvania.hackers.adapters.SoftwareListAdapter;
import net.pelvania.hackers.commandCenter;
import net.pelvania.hackers.Modules.services.TcpClient;
import net.pelvania.hackers.util.AppUtils;
import net.pelvania.hackers.util.Dialogs;
import net.pelvania.hackers.util.SoundPlayer;
import net.pelvania.hackers.util.callbacks.JsonValidator;
import net.pelvania.hackers.util.callbacks.OnCompleteCallback;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Until showConnected has run once, the search, back, login and function-frame buttons have no
 * click listeners, so the editor's Done action before that triggers nothing.
 */
public class ConnectionPanel {

    /**
     * Static handle to the most recently constructed panel; each constructor call overwrites it,
     * and showConnected's error path and disconnect go through it.
     */
    public static ConnectionPanel instance;
    private LinearLayout rootView;

    /**
     * Id returned by App.registerTask in showConnected; disconnect's reply handler passes it to
     * App.unregisterTask. It stays 0 before any connection.
     */
    private int taskId = 0;
    /**
     * Remaining trace time in seconds. Each tick lowers it by one, showConnected shows it
     * formatted when it is positive, and disconnect sets it to 0.
     */
    public int traceSeconds = 0;

    // remote frame
    private LinearLayout remoteFrame;

    // login frames & buttons
    private Button disconnectButton;
    private Button loginLoginButton, authLoginButton;
    public LinearLayout loginFrame, authFrame;
    public LinearLayout menuFrame;
    public LinearLayout filesFrame;
    public LinearLayout dbFrame;
    public LinearLayout hardwareFrame;
    public LinearLayout logFrame;

    // TextViews
    private TextView ipText, repText, remoteMsgText, authMsgText, remoteGuildText, traceText;
    private Button saveRowButton;
    private RelativeLayout conManFrame;
    private ImageView searchDbButton;
    private ImageView dbBackButton;

    // frames
    public LinearLayout dbSearchFrame;
    public LinearLayout dbSaveFrame;

    public TextView dbRowNameText;
    private TextView dbQueryText;
    private TextView loginNameText;
    public TextView generalMsgText;
    public EditText loginPasswordField;
    private TextView authNameText;
    public EditText authPasswordField;
    private ListView softwareList;
    private SoftwareListAdapter softwareAdapter;
    public ListView resultList;
    public DatabaseRowAdapter dbRowAdapter;
    public DatabaseRecordAdapter dbAdapter;
    private HardwareListAdapter hardwareAdapter;
    public LogListAdapter logAdapter;
    public FileListAdapter filesAdapter;
    /**
     * Completion callbacks keyed by the id that addCallback hands out; clearCallbacks runs all of
     * them and empties the map on disconnect.
     */
    public Map<Integer, OnCompleteCallback> callbacks = new HashMap<>();
    /**
     * Created without a Looper argument, so it posts to the Looper of the thread that constructs
     * the panel, and the trace ticks run on that thread.
     */
    private Handler handler = new Handler();
    private Runnable traceTickRunnable;
    /**
     * Next id for addCallback; it only grows, so ids are not reused after removal.
     */
    public int nextCallbackId = 0;

    /**
     * Binds every view from root, so root must contain all the referenced ids; findViewById
     * returns null for a missing one, which fails later where that view is used.
     */
    public ConnectionPanel(LinearLayout root) {
        instance = this;
        rootView = root;
        conManFrame = root.findViewById(R.id.frame_con_man);
        remoteFrame = root.findViewById(R.id.frame_con_remote);

        disconnectButton = root.findViewById(R.id.btn_disconnect);
        loginLoginButton = root.findViewById(R.id.ct_login_login);
        authLoginButton = root.findViewById(R.id.ct_auth_login);
        saveRowButton = rootView.findViewById(R.id.btn_save_row);
        loginFrame = root.findViewById(R.id.ct_frame_login);
        authFrame = root.findViewById(R.id.ct_frame_auth);
        menuFrame = root.findViewById(R.id.ct_frame_menu);
        filesFrame = root.findViewById(R.id.app_files);
        dbFrame = root.findViewById(R.id.app_db);
        hardwareFrame = root.findViewById(R.id.app_hardware);
        logFrame = root.findViewById(R.id.app_log);

        ipText = root.findViewById(R.id.ct_ip);
        repText = root.findViewById(R.id.ct_rep);
        remoteMsgText = root.findViewById(R.id.ct_remote_msg);
        authMsgText = root.findViewById(R.id.ct_auth_msg);
        remoteGuildText = root.findViewById(R.id.ct_remote_guild);
        traceText = root.findViewById(R.id.ct_trace);

        searchDbButton = root.findViewById(R.id.btn_search_database);
        dbBackButton = root.findViewById(R.id.btn_db_back);

        dbSearchFrame = root.findViewById(R.id.frame_db_search);
        dbSaveFrame = root.findViewById(R.id.frame_db_save);
        dbRowNameText = root.findViewById(R.id.db_row_name);

        dbQueryText = root.findViewById(R.id.db_query);

        loginNameText = root.findViewById(R.id.ct_login_name);
        generalMsgText = root.findViewById(R.id.general_msg);
        loginPasswordField = root.findViewById(R.id.ct_login_password);

        authNameText = root.findViewById(R.id.ct_auth_name);
        authPasswordField = root.findViewById(R.id.ct_auth_password);

        disconnectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                softwareAdapter.crackInProgress = false;
                disconnect();
                // When the "tutorial_connect_ip" preference reads as an empty string, it is set to
                // "1" and the command center's screen is prepared again, so this branch runs only
                // once unless the preference is cleared.
                if (AppUtils.getStringPref("tutorial_connect_ip", commandCenter.getInstance()).equals(""))
                {
                    AppUtils.setStringPref("tutorial_connect_ip", "1", commandCenter.getInstance());
                    commandCenter.getInstance().prepareScreen();
                }
            }
        });

        dbQueryText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {

                // Done on the keyboard runs the same search as the button. Returning false leaves
                // the action unconsumed, so the editor's default handling still happens.
                if (actionId == EditorInfo.IME_ACTION_DONE)
                {
                    searchDbButton.callOnClick();
                }

                return false;
            }
        });

        softwareList = root.findViewById(R.id.rc_software_list);
        softwareAdapter = new SoftwareListAdapter();
        softwareList.setAdapter(softwareAdapter);

        // resultList starts out with the hardware adapter. The other adapters are seeded with
        // empty JSON so each can be attached before any reply has arrived.
        resultList = root.findViewById(R.id.rt_list);
        dbRowAdapter = new DatabaseRowAdapter();
        dbRowAdapter.setData(new JSONObject());
        dbAdapter = new DatabaseRecordAdapter();
        dbAdapter.loadRecords(new JSONObject());
        hardwareAdapter = new HardwareListAdapter();
        hardwareAdapter.setItems(new JSONObject());
        resultList.setAdapter(hardwareAdapter);
        logAdapter = new LogListAdapter();
        logAdapter.setEntries(new JSONArray());
        filesAdapter = new FileListAdapter(false);

        // One tick of the trace countdown: it decrements, shows the time, and reposts itself a
        // second later while time remains. Starting from 3, it shows 2 and reposts, then 1 and
        // reposts, then 0 and stops; the warning text is set on all three ticks, but the sound
        // plays on the first two only. The <= 10 check on the message also covers 0 and negative
        // values, while the sound is limited to 1 through 10.
        traceTickRunnable = new Runnable() {
            @Override
            public void run() {

                traceSeconds--;
                traceText.setText(AppUtils.formatDuration(traceSeconds));
                if (traceSeconds > 0) {
                    handler.postDelayed(this, 1000);
                }

                if (traceSeconds <=  10)
                {
                    generalMsgText.setText(AppUtils.getResourceString(R.string.txt_u_r_almost_traced_down));
                }

                if (traceSeconds <= 10 && traceSeconds > 0) {
                    SoundPlayer.playAtVolume(R.raw.connect_3, .3f);
                }
            }
        };

        // Both database panels start hidden; only the database frame's click shows the search
        // frame.
        hideDbPanels();
    }

    /**
     * Stores the callback under the current id, returns that id and then advances the counter, so
     * the first call returns 0 and the second returns 1. The caller keeps the id to pass to
     * removeCallback.
     */
    public int addCallback(OnCompleteCallback callback) {
        callbacks.put(nextCallbackId, callback);
        return nextCallbackId++;
    }

    public void hideDbPanels() {

        dbSearchFrame.setVisibility(View.GONE);
        dbSaveFrame.setVisibility(View.GONE);
    }

    /**
     * Removing an id that is absent or already removed does nothing.
     */
    public void removeCallback(int id) {

        callbacks.remove(id);
    }

    /**
     * gateWay must hold a "data" object, and without it the connection view is aborted with a
     * toast, the manager frame and a disconnect. The method reads ip, name, function and hardware
     * from "data", and rep, gwMsg and guild from gateWay itself.
     */
    public void showConnected(final JSONObject gateWay) {

        // Resets the progress bar held by the same-named panel class in the ui package, through
        // that class's static instance.
        net.pelvania.hackers.ui.ConnectionPanel.instance.progressBar.setProgress(0);

        JSONObject data;

        try {
            data = gateWay.getJSONObject("data");
        }
        catch (JSONException e) {

            Toast.makeText(App.getInstance().getCurrentActivity(), AppUtils.getResourceString(R.string.txt_tunnel_broke_reconn_hour), Toast.LENGTH_LONG).show();
            conManFrame.setVisibility(View.VISIBLE);
            remoteFrame.setVisibility(View.GONE);
            instance.disconnect();
            e.printStackTrace();
            return;
        }


        SoundPlayer.playAtVolume(R.raw.connect_5, .7f);
        // The registered task puts the manager frame back when it completes. Its id is kept so
        // that disconnect can unregister it.
        taskId = App.registerTask(new OnCompleteCallback() {
            @Override
            public void onComplete() {
                conManFrame.setVisibility(View.VISIBLE);
                remoteFrame.setVisibility(View.GONE);
            }
        });

        conManFrame.setVisibility(View.GONE);
        remoteFrame.setVisibility(View.VISIBLE);

        ipText.setText(data.optString("ip"));
        repText.setText(gateWay.optString("rep"));

        // Html.fromHtml with a mode flag exists from API 24 (N), and older devices use the
        // one-argument form. The same gateway message fills both the remote and the auth message
        // texts.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            remoteMsgText.setText(Html.fromHtml(gateWay.optString("gwMsg"), Html.FROM_HTML_MODE_LEGACY));
        } else {
            remoteMsgText.setText(Html.fromHtml(gateWay.optString("gwMsg")));
        }
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            authMsgText.setText(Html.fromHtml(gateWay.optString("gwMsg"), Html.FROM_HTML_MODE_LEGACY));
        } else {
            authMsgText.setText(Html.fromHtml(gateWay.optString("gwMsg")));
        }
        remoteGuildText.setText(gateWay.optString("guild"));

        // remove general msg text
        generalMsgText.setText("");

        // A positive trace is only displayed here; the countdown itself starts in startTraceTimer.
        if (traceSeconds > 0)
            traceText.setText(AppUtils.formatDuration(traceSeconds));
        else traceText.setText(AppUtils.getResourceString(R.string.txt_not_being_traced));

        // Every function frame and the result list are hidden first, so frames from a previous
        // connection don't stay visible; the loop below re-shows only the ones this gateway lists.
        loginFrame.setVisibility(View.GONE);
        menuFrame.setVisibility(View.GONE);
        authFrame.setVisibility(View.GONE);
        dbFrame.setVisibility(View.GONE);
        filesFrame.setVisibility(View.GONE);
        hardwareFrame.setVisibility(View.GONE);
        logFrame.setVisibility(View.GONE);
        resultList.setVisibility(View.GONE);

        JSONArray funcs;
        boolean hasLogin = false;
        boolean hasAuth = false;

        try {

            funcs = data.getJSONArray("function");

            // Each entry is compared with equals against fixed names, so unknown names are ignored
            // and duplicates repeat the same effect. If "function" is missing or not an array, the
            // exception is logged and all function frames stay hidden, login and auth included.
            for (int i = 0; i < funcs.length(); i++) {

                if (funcs.get(i).equals("login"))
                    hasLogin = true;
                if (funcs.get(i).equals("auth"))
                    hasAuth = true;
                if (funcs.get(i).equals("hw"))
                    hardwareFrame.setVisibility(View.VISIBLE);
                if (funcs.get(i).equals("file"))
                    filesFrame.setVisibility(View.VISIBLE);
                if (funcs.get(i).equals("db"))
                    dbFrame.setVisibility(View.VISIBLE);
                if (funcs.get(i).equals("menu"))
                    menuFrame.setVisibility(View.VISIBLE);
                if (funcs.get(i).equals("log"))
                    logFrame.setVisibility(View.VISIBLE);
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
        }

        // Login and auth frames are shown after the loop, each with the name from "data" and an
        // emptied password field.
        if (hasLogin) {
            loginFrame.setVisibility(View.VISIBLE);
            loginNameText.setText(data.optString("name"));
            loginPasswordField.setText("");
        }

        if (hasAuth) {
            authFrame.setVisibility(View.VISIBLE);
            authNameText.setText(data.optString("name"));
            authPasswordField.setText("");
        }

        // These listeners are set on every call, and each setOnClickListener replaces the previous
        // one. The hardware listener captures this call's data, so it always reads the current
        // gateway's hardware.
        saveRowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dbRowAdapter.save();
            }
        });

        authLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                SoundPlayer.playAtVolume(R.raw.switcher, .7f);
                JSONObject request = new JSONObject();
                try {
                    request.put("pass", authPasswordField.getText().toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Sends the typed password as "pass" in a connection/auth request.
                TcpClient.gameClient.sendRequest("connection", "auth", request, new JsonValidator() {
                    @Override
                    public boolean validate(JSONObject jsonObject) {
                        return false;
                    }
                });
            }
        });

        loginLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SoundPlayer.playAtVolume(R.raw.switcher, .7f);

                // the remote login always fails after a short delay
                final ProgressDialog progressDialog = new ProgressDialog(App.getInstance().getCurrentActivity());
                progressDialog.setTitle("Authenticating ...");
                progressDialog.setMessage("Authenticating  ...");
                progressDialog.setCancelable(false);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

                // Both this post and show() run on the main looper from inside onClick, so show()
                // always happens before the dismissal 1000 ms later.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                        Dialogs.showAlert(App.getInstance().getCurrentActivity(), AppUtils.getResourceString(R.string.txt_auth_failed), AppUtils.getResourceString(R.string.txt_wrong_user_pass));
                    }
                }, 1000);

                progressDialog.show();
            }
        });

        searchDbButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchDb();
            }
        });

        // Puts the record adapter back on resultList and hides the save frame; the list height
        // stays at whatever the last search set.
        dbBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resultList.setAdapter(dbAdapter);
                dbSaveFrame.setVisibility(View.GONE);
            }
        });

        // "hardware" is a JSON string inside data; if the key is absent, optString's default does
        // not parse as an object, so the corrupted-data toast shows and the list stays hidden. The
        // height is 45 dp per entry converted to pixels: 3 entries give 135 dp, which is 270 px at
        // density 2.0.
        hardwareFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                resultList.setVisibility(View.GONE);
                hideDbPanels();

                try {
                    JSONObject hardWare = new JSONObject(data.optString("hardware"));
                    hardwareAdapter.setItems(hardWare);
                    resultList.setAdapter(hardwareAdapter);
                    ViewGroup.LayoutParams params = resultList.getLayoutParams();
                    params.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, hardWare.length() * 45, App.getInstance().getCurrentActivity().getResources().getDisplayMetrics());
                    resultList.setVisibility(View.VISIBLE);
                    resultList.setLayoutParams(params);
                }
                catch (JSONException e) {
                    Toast.makeText(App.getInstance().getCurrentActivity(), AppUtils.getResourceString(R.string.txt_data_corrupted), Toast.LENGTH_SHORT).show();
                    return;
                }
            }
        });

        filesFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resultList.setVisibility(View.GONE);
                hideDbPanels();
                // Requests the remote listing with no payload. On reply, the "data" string is
                // parsed, its "files" object is loaded, and the adapter is reset to the root path
                // before the list is shown. The height reserves one row more than the entries, so
                // 4 entries give (4+1)*45 = 225 dp. A parse failure is only logged and the list
                // stays hidden, and the validator returns true either way.
                TcpClient.gameClient.sendRequest("user", "showRemoteFiles", null, new JsonValidator() {
                    @Override
                    public boolean validate(JSONObject jsonObject) {

                        try {
                            JSONObject listing = new JSONObject(jsonObject.optString("data"));
                            JSONObject files = listing.getJSONObject("files");
                            filesAdapter.loadListing(files);
                            filesAdapter.currentPath = "/";
                            filesAdapter.navigate("/");
                            ViewGroup.LayoutParams params = resultList.getLayoutParams();
                            int heightPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (files.length() + 1) * 45, App.getInstance().getCurrentActivity().getResources().getDisplayMetrics());

                            resultList.setAdapter(filesAdapter);
                            resultList.setVisibility(View.VISIBLE);
                            params.height = heightPx;
                            resultList.setLayoutParams(params);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        return true;
                    }
                });
            }
        });

        logFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                hideDbPanels();
                resultList.setVisibility(View.GONE);

                // The log adapter is emptied and attached before parsing, so a corrupt reply shows
                // an empty list with a toast rather than old entries; the list is made visible in
                // both cases. The height is 45 dp per entry, so 2 entries give 90 dp; on failure
                // it keeps its last value.
                TcpClient.gameClient.sendRequest("connection", "getRemoteLog", null, new JsonValidator() {
                    @Override
                    public boolean validate(JSONObject jsonObject) {

                        logAdapter.setEntries(new JSONArray());
                        resultList.setAdapter(logAdapter);
                        JSONArray logEntries;

                        try {
                            logEntries = new JSONArray(jsonObject.optString("data"));
                            logAdapter.setEntries(logEntries);
                            ViewGroup.LayoutParams params = resultList.getLayoutParams();
                            params.height = (int ) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, logEntries.length() * 45, App.getInstance().getCurrentActivity().getResources().getDisplayMetrics());

                            resultList.setLayoutParams(params);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(App.getInstance().getCurrentActivity(), AppUtils.getResourceString(R.string.txt_log_corrupted), Toast.LENGTH_SHORT).show();
                        }

                        resultList.setVisibility(View.VISIBLE);

                        return true;
                    }
                });
            }
        });

        // Hides both database panels, shows the search frame, empties the records and runs a
        // search with whatever query text is in the field.
        dbFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideDbPanels();
                dbSearchFrame.setVisibility(View.VISIBLE);
                resultList.setVisibility(View.GONE);
                dbAdapter.loadRecords(new JSONObject());
                searchDb();
            }
        });
    }

    /**
     * Sends the displayed remote IP and the current query text as a db/get request. The reply
     * handler attaches the record adapter first, then parses "data" as an object of records. On
     * success it sets the height to 45 dp per record, shows the list and returns true. On a parse
     * failure it shows a toast and returns false, leaving the list's visibility and height
     * unchanged.
     */
    public void searchDb() {

        JSONObject request = new JSONObject();
        try {
            request.put("ip", ipText.getText().toString());
            request.put("query", dbQueryText.getText().toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        TcpClient.gameClient.sendRequest("db", "get", request, new JsonValidator() {
            @Override
            public boolean validate(JSONObject jsonObject) {
                boolean success = true;
                resultList.setAdapter(dbAdapter);

                try {
                    JSONObject records = new JSONObject(jsonObject.optString("data"));
                    dbAdapter.loadRecords(records);

                    ViewGroup.LayoutParams params = resultList.getLayoutParams();
                    params.height = (int ) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, records.length() * 45, App.getInstance().getCurrentActivity().getResources().getDisplayMetrics());

                    resultList.setLayoutParams(params);

                    resultList.setVisibility(View.VISIBLE);

                } catch (JSONException e) {
                    e.printStackTrace();
                    success = false;
                    Toast.makeText(App.getInstance().getCurrentActivity(), AppUtils.getResourceString(R.string.txt_db_connection_failed), Toast.LENGTH_SHORT).show();
                    return success;
                }

                return success;
            }
        });
    }

    /**
     * Passes the software JSON straight to the software list adapter.
     */
    public void updateSoftwareList(JSONObject softwareJSON) {
        softwareAdapter.setItems(softwareJSON);
    }

    /**
     * Pending callbacks run before anything else. The trace is zeroed and its pending tick
     * cancelled at once. The frame swap and task removal wait for the server's reply.
     */
    public void disconnect() {

        clearCallbacks();
        instance.traceSeconds = 0;
        handler.removeCallbacks(traceTickRunnable);
        TcpClient.gameClient.sendRequest("connection", "disconnect", null, new JsonValidator() {
            @Override
            public boolean validate(JSONObject jsonObject) {
                // Only when the server replies does the remote frame give way to the manager frame
                // and the task from showConnected get unregistered. The validator's result does
                // not depend on the reply content.
                SoundPlayer.playAtVolume(R.raw.computer_error, .7f);
                remoteFrame.setVisibility(View.GONE);
                conManFrame.setVisibility(View.VISIBLE);
                App.unregisterTask(taskId);

                return true;
            }
        });
    }

    /**
     * Runs every stored callback's onComplete, then empties the map. HashMap iteration order is
     * unspecified, so the callbacks do not run in registration order.
     */
    public void clearCallbacks() {

        for (Map.Entry<Integer, OnCompleteCallback> callbackEntry : callbacks.entrySet())
        {
            callbackEntry.getValue().onComplete();
        }
        callbacks.clear();
    }

    /**
     * Posts the first tick with no delay, so the first decrement happens at once: with
     * traceSeconds at 30, the text shows 29 immediately. traceSeconds must be set beforehand,
     * because if it is 0 the first tick yields -1 and stops without reposting.
     */
    public void startTraceTimer() {

        handler.post(traceTickRunnable);
    }
}
