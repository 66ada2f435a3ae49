/*
 * Runs the game's main screen, which holds the login and registration forms, the navigation icons
 * and the panels that share one activity layout. onCreate builds the Google sign-in and invite
 * clients, binds the billing service, looks up the views, constructs the panels and registers
 * statusReceiver for TcpClient connection broadcasts. A ready broadcast starts either Google
 * sign-in or a password login. A successful server reply calls setLoggedIn(true), which requests
 * the player's hardware, and restorePurchases. Other classes reach this activity through the
 * static instance, getInstance and prepareScreen, and every screen change goes through showScreen,
 * which hides all frames and uses tutorial preferences to decide which icons appear. The paused
 * flag and exitRunnable end the process when the activity stays in the background.
 */
package net.pelvania.hackers;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.RemoteException;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.amazon.device.iap.PurchasingService;
import com.android.vending.billing.IInAppBillingService;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.firebase.iid.FirebaseInstanceId;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Locale;

import net.pelvania.hackers.Controllers.MessageController;
import net.pelvania.hackers.Controllers.UserController;
import net.pelvania.hackers.billing.PurchaseListener;
import net.pelvania.hackers.session.SessionTracker;
import net.pelvania.hackers.chat.ChatRoomManager;
import net.pelvania.hackers.dialogs.AppInputDialog;
import net.pelvania.hackers.dialogs.DashDialog;
import net.pelvania.hackers.dialogs.ShopDialog;
import net.pelvania.hackers.Modules.services.TcpClient;
import net.pelvania.hackers.ui.ConnectionPanel;
import net.pelvania.hackers.ui.DesktopPanel;
import net.pelvania.hackers.ui.FilesView;
import net.pelvania.hackers.ui.GuildPanel;
import net.pelvania.hackers.ui.HardwareView;
import net.pelvania.hackers.ui.MailView;
import net.pelvania.hackers.ui.MissionPanel;
import net.pelvania.hackers.ui.RanksScreen;
import net.pelvania.hackers.ui.SettingsScreen;
import net.pelvania.hackers.ui.ShopScreen;
import net.pelvania.hackers.ui.SoftwarePanel;
import net.pelvania.hackers.util.AppUtils;
import net.pelvania.hackers.util.DialogUtils;
import net.pelvania.hackers.util.LogHelper;
import net.pelvania.hackers.util.SoundPlayer;
import net.pelvania.hackers.util.UpdateManager;
import net.pelvania.hackers.util.callbacks.JsonValidator;
import net.pelvania.hackers.util.filters.FilterHolder;

import org.json.JSONException;
import org.json.JSONObject;

public class commandCenter extends AppCompatActivity implements GoogleApiClient.OnConnectionFailedListener {

    /**
     * Set true on connectedAction and cleared after any disconnect or error broadcast. Only a
     * disconnect that arrives while it is true plays the error sound, restarts the cursor blink
     * and calls App.onConnectionLost, so repeated disconnect or error events after the first do
     * none of these.
     */
    private static boolean bootComplete = false;
    /**
     * Static so that the delayed runnable in appendNotification can click it once the last
     * notification line has expired; its handler empties notiText and hides alertLayout.
     */
    static Button clearNotiButton;
    /**
     * Points at the most recent activity that ran onCreate, onStart, onResume or
     * onRestoreInstanceState. It stays null until the first onCreate, so getInstance callers need
     * the activity to exist.
     */
    private static commandCenter instance;
    private static View softwareFrame;
    private static View hardwareFrame;
    private static HardwareView hardwareView;
    public static SoftwarePanel softwareModule;
    public static GuildPanel guildModule;
    public static MailView emailModule;
    public static SettingsScreen settingsModule;
    public static FilesView filesModule;
    /**
     * The nav click handlers store these codes in currentScreen. showScreen does not read them: it
     * only checks whether its argument equals 1.
     */
    public static int screenConnection = 1;
    public static int screenSoftware = 2;
    public static int screenHardware = 3;
    public static int screenMissions = 4;
    public static int screenDesktop = 5;
    public static int screenHelp = 6;
    public static int screenFiles = 7;
    public static int screenShop = 8;
    public static ShopScreen shopModule;
    /**
     * Written by billingConnection when the Play billing service binds and set to null when it
     * disconnects. restorePurchases calls it when storeType is 0.
     */
    public IInAppBillingService billingService;
    /**
     * A boxed Boolean that stays null until the first lifecycle callback. onPause and onStop set
     * it true, while onStart and onResume set it false; exitRunnable reads it when it fires.
     */
    public static Boolean paused;
    public static ImageView chatLastImage;
    public static ImageView gplusImage;
    public static ImageView gplus2Image;
    public static ImageView extraMenuButton;
    public static TextView resetPassView;
    public static TextView mailTitleText;
    public static ImageView messagesImage;
    public static TextView forumRegisterText;
    public static TextView notConnectingText;
    public static TextView chatLastText;
    public static TextView otherMethodText;
    /**
     * Filled in onCreate. attemptLogin uses it to close the soft keyboard before it sends
     * credentials.
     */
    public static InputMethodManager inputMethodManager = null;
    public static int currentScreen;
    public static TextView notiText;
    public static View chatContainer;
    public static View helpFrame;
    public LinearLayout chatBar;
    public ChatRoomManager chatPanel;
    public LinearLayout alertLayout;
    public ImageView helpImage;
    public View lowReputationView;
    protected PowerManager.WakeLock wakeLock;
    private BroadcastReceiver statusReceiver;
    private ImageView connectionImage;
    private ImageView softwareImage;
    private ImageView hardwareImage;
    private ConnectionPanel connectionModule;
    private ImageView missionsImage;
    private ImageView desktopImage;
    private MissionPanel missionsModule;
    private DesktopPanel desktopFrameModule;
    private RanksScreen ranksModule;
    private ImageView filesImage;
    private ImageView captchaImage;
    private View connectionFrame;
    private View missionsFrame;
    private View desktopFrame;
    private View ranksFrame;
    private View filesFrame;
    private View shopFrame;
    private View settingsFrame;
    private View guildFrame;
    private View emailFrame;
    private LinearLayout dashShopLayout;
    private LinearLayout loggedInLayout;
    private RelativeLayout notLoggedInLayout;
    private LinearLayout registerLayout;
    private LinearLayout loginLayout;
    private LinearLayout googleLoginLayout;
    private LinearLayout alphaLayout;
    private LinearLayout extraMenu;
    private LinearLayout guildMenu;
    private LinearLayout emailMenu;
    private LinearLayout shopMenu;
    private LinearLayout dashMenu;
    private LinearLayout bbsMenu;
    private LinearLayout ranksMenu;
    private TextView connectingText;
    /**
     * savedUser and savedPassword are loaded from the "user" and "pass" preferences in onCreate.
     * attemptLogin checks them only to decide whether an automatic login may go ahead; the values
     * it sends come from the text fields.
     */
    private String savedUser = "";
    private String savedPassword = "";
    /**
     * Loaded from the "last_login_method" preference in onCreate. On a ready broadcast the value
     * "gplus" starts Google sign-in in place of a password login.
     */
    private String lastLoginMethod = "";
    /**
     * Incremented by each failed Google login and each failed password login, but not by a failed
     * registration. When it reaches 2 and the server preference is not "live", the login callbacks
     * switch the preference to "live" and offer a restart.
     */
    private int failedLoginCount = 0;
    private Button tutorialButton1;
    private Button tutorialButton2;
    private Button tutorialButton3;
    private Button tutorialButton4;
    private Button tutorialButton5;
    private Button tutorialButton6;
    private boolean landscape;
    /**
     * Stored by setPermissionAction and run by onRequestPermissionsResult when request 501 is
     * granted. It must be set before that request is made.
     */
    private Runnable permissionAction;
    private SessionTracker sessionTracker;
    private GoogleApiClient apiClient;
    private GoogleApiClient signInClient;
    /**
     * Created while the activity is constructed, so it posts to the main thread. The cursor blink,
     * notification expiry, exit timer, register-button re-enable and delayed session start all
     * share it.
     */
    public Handler handler = new Handler();
    // Kills the process once the activity has stayed paused for exitDelay ms.
    private Runnable exitRunnable = new Runnable() {
        @Override
        public void run() {
            // The check runs when the timer fires rather than when it was posted. onStart and
            // onResume set paused false and also remove this runnable, so a return to the app
            // within the delay stops the kill.
            if (commandCenter.paused == true) {
                android.os.Process.killProcess(android.os.Process.myPid());
                System.exit(0);
            }
        }
    };
    /**
     * The login and register buttons set it true. attemptLogin then goes ahead even when no
     * credentials were saved, whereas an automatic login with an empty saved user or password only
     * shows the logged-out layout.
     */
    private boolean manualLogin = false;
    /**
     * Milliseconds between onPause and the exit check, so 50 seconds in the background ends the
     * process.
     */
    private long exitDelay = 50000;

    public static commandCenter getInstance() {
        return instance;
    }

    /**
     * prepareScreen hides softwareFrame along with every other frame, so the frame can only be
     * made visible after that call. Putting the two lines the other way round would leave the
     * panel hidden.
     */
    public static void showSoftware() {
        prepareScreen();
        softwareFrame.setVisibility(View.VISIBLE);
        softwareModule.showInstalledTab();
    }

    /**
     * Unlike showSoftware and showHardware, it makes no frame visible here; after the reset it
     * only calls settingsModule.refresh.
     */
    public static void showSettings() {
        prepareScreen();
        settingsModule.refresh();
    }

    /**
     * Resets the layout through prepareScreen, then shows the hardwareFrame view found in onCreate
     * and asks hardwareView to load its data.
     */
    public static void showHardware() {
        prepareScreen();
        hardwareFrame.setVisibility(View.VISIBLE);
        hardwareView.loadHardware();
    }

    /**
     * Requires App's current activity to be a commandCenter, because the cast fails for any other
     * activity. It passes 1, so each screen reached this way hides every frame and switches to
     * landscape.
     */
    public static void prepareScreen() {
        ((commandCenter) (App.getInstance().getCurrentActivity())).showScreen(1);
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    /**
     * Sends the ID token of a successful Google sign-in to the server's "user"/"gplus" action. A
     * reply with controller "user" and action "login" counts as success. Any other reply returns
     * to the password form and counts toward the server-switch threshold.
     */
    private void handleSignInResult(com.google.android.gms.auth.api.signin.GoogleSignInResult result) {
        if (result.isSuccess()) {
            String idToken = result.getSignInAccount().getIdToken();

            final ProgressDialog pr = new ProgressDialog(commandCenter.getInstance());
            pr.setTitle(AppUtils.getResourceString(R.string.prc_loading));
            pr.setMessage(AppUtils.getResourceString(R.string.please_wait_login));
            pr.setCancelable(false);
            pr.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pr.show();

            // The stored push token is read and then cleared, so a saved token is sent once and
            // later logins use Firebase's current token.
            String gcmToken = AppUtils.getStringPref("gcm_token", this);
            AppUtils.setStringPref("gcm_token", "", this);
            if (gcmToken.equals("")) {
                gcmToken = FirebaseInstanceId.getInstance().getToken();
            }

            JSONObject requestData = new JSONObject();
            try {
                requestData.put("gcm_token", gcmToken);
                requestData.put("auth", idToken);
                // The invite callback in onCreate stores "referer" from an app invitation. It is
                // sent only when it is not empty.
                String referer = AppUtils.getStringPref("referer", this);
                if (!referer.equals("")) {
                    requestData.put("referer", referer);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            TcpClient.ApiClient.request("user", "gplus", requestData, new JsonValidator() {

                @Override
                public boolean validate(JSONObject jsonObject) {
                    pr.dismiss();
                    // Written before the reply is checked, so even a rejected Google login is
                    // recorded. onCreate reads this preference into lastLoginMethod on the next
                    // start and goes straight to Google sign-in.
                    AppUtils.setStringPref("last_login_method", "gplus", App.getInstance().getAppContext());
                    if (jsonObject.optString("controller").equals("user") && jsonObject.optString("action").equals("login")) {
                        setLoggedIn(true);
                        restorePurchases();
                    } else {
                        setLoggedIn(false);
                        connectingText.setVisibility(View.GONE);
                        failedLoginCount++;
                        loginLayout.setVisibility(View.VISIBLE);
                        registerLayout.setVisibility(View.GONE);

                        // Worked case: the first failure leaves the count at 1, and nothing else
                        // happens. On the second failure the count is 2, and if the server
                        // preference is, say, empty, it is set to "live" and the dialog appears. A
                        // third failure finds "live" already stored and shows nothing. The
                        // preference stays changed even when the user cancels.
                        if (failedLoginCount >= 2) {
                            if (!AppUtils.getStringPref("server", App.getInstance().getAppContext()).equals("live")) {
                                AppUtils.setStringPref("server", "live", App.getInstance().getAppContext());

                                DialogUtils.showConfirmDialogWithCancel(AppUtils.getResourceString(R.string.txt_switch_server), AppUtils.getResourceString(R.string.msg_login_fail_server), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Restarts this activity with CLEAR_TOP and NEW_TASK from
                                        // the application context. NEW_TASK is needed because the
                                        // call is made outside an activity context.
                                        Intent mStartActivity = new Intent(App.getInstance().getAppContext(), commandCenter.class);
                                        mStartActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        mStartActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        App.getInstance().getAppContext().startActivity(mStartActivity);
                                    }
                                }, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                            }
                        }
                    }
                    return false;
                }
            });
        } else {
            // A failed sign-in only logs the status code, status text and message, then shows a
            // toast. The login layouts are left as they were.
            LogHelper.info("FL :" + result.getStatus().getStatusCode());
            LogHelper.info("FL :" + result.getStatus().toString());
            LogHelper.info("FL :" + result.getStatus().getStatusMessage().toString());
            Toast.makeText(App.getInstance().getCurrentActivity(), AppUtils.getResourceString(R.string.failed_login_g_plus), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * false shows the logged-out layout, clears every chat room and stops UpdateManager's updates.
     * true shows the logged-in layout and requests the player's hardware. Its reply resets the
     * screen through prepareScreen, opens the desktop once the desktop tutorial is done, and
     * returns whatever hardwareView.applyHardware returns.
     */
    private void setLoggedIn(boolean loggedIn) {
        if (loggedIn == false) {
            loggedInLayout.setVisibility(View.GONE);
            notLoggedInLayout.setVisibility(View.VISIBLE);
            chatPanel.clearRooms();
            UpdateManager.stopUpdates();
        } else {
            loggedInLayout.setVisibility(View.VISIBLE);
            notLoggedInLayout.setVisibility(View.GONE);

            TcpClient.ApiClient.request("user", "showHardware", null, new JsonValidator() {
                @Override
                public boolean validate(JSONObject jsonObject) {
                    prepareScreen();
                    // "tutorial_desktop" becomes non-empty when the desktop icon is first tapped,
                    // so only returning players land on the desktop after login.
                    if (!AppUtils.getStringPref("tutorial_desktop", commandCenter.getInstance()).equals("")) {
                        desktopFrameModule.show();
                    }
                    return hardwareView.applyHardware(jsonObject);
                }
            });
        }
    }

    /**
     * With register false, it logs in with the txt_user and txt_pass fields. With register true,
     * it replaces user and pass with the registration fields and adds the captcha answer, the
     * captcha id and a "register" marker. Either way it sends them to "user"/"join", and the same
     * reply handling decides between logged in and logged out.
     */
    private void attemptLogin(final boolean register) {

        // Worked case: on a fresh install savedUser is "" and manualLogin is false, so a ready
        // broadcast only shows the logged-out layout. After the login button is tapped,
        // manualLogin is true and the request is sent even if the fields are empty.
        if ((savedPassword.equals("") || savedUser.equals("")) && manualLogin == false) {
            setLoggedIn(false);
        } else {

            inputMethodManager.hideSoftInputFromWindow((findViewById(R.id.txt_pass)).getWindowToken(), 0);

            // Built for both paths but shown only inside the register branch. The reply handler
            // dismisses it on either path.
            final ProgressDialog pr = new ProgressDialog(commandCenter.getInstance());
            pr.setTitle(AppUtils.getResourceString(R.string.prc_loading));
            pr.setMessage(AppUtils.getResourceString(R.string.please_wait_reg));
            pr.setCancelable(false);
            pr.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            JSONObject data = new JSONObject();
            try {
                String gcmToken = AppUtils.getStringPref("gcm_token", this);
                AppUtils.setStringPref("gcm_token", "", this);

                if (gcmToken.equals("")) {
                    gcmToken = FirebaseInstanceId.getInstance().getToken();
                }

                String deviceLanguage = Locale.getDefault().getLanguage();
                // JSONObject.put replaces earlier values, so when registering the reg_user and
                // reg_pass values overwrite the login fields put here.
                data.put("user", ((EditText) (findViewById(R.id.txt_user))).getText().toString());
                data.put("pass", ((EditText) (findViewById(R.id.txt_pass))).getText().toString());
                data.put("lang", deviceLanguage.toString());

                if (register) {
                    data.put("user", ((EditText) (findViewById(R.id.reg_user))).getText().toString());
                    data.put("pass", ((EditText) (findViewById(R.id.reg_pass))).getText().toString());
                    // The captcha image's tag holds the "hc-id" header that fetchCaptcha stored
                    // with the image. A registration sent before a captcha has loaded carries no
                    // valid id.
                    data.put("rid", captchaImage.getTag());
                    data.put("register", "yes");
                    data.put("cap", ((EditText) (findViewById(R.id.reg_captcha))).getText().toString());
                    pr.show();
                }

                String referer = AppUtils.getStringPref("referer", this);
                if (!referer.equals("")) {
                    data.put("referer", referer);
                }

                data.put("gcm_token", gcmToken);

                // storeType 0 is sent as "play", 1 as "amazon" and any other value as "unknown".
                // The same two codes choose the purchase-restore path in restorePurchases.
                if (UpdateManager.storeType == 0) {
                    data.put("store", "play");
                } else if (UpdateManager.storeType == 1) {
                    data.put("store", "amazon");
                } else {
                    data.put("store", "unknown");
                }

                // Kept in UpdateManager's static fields so the reply callback can save them. When
                // registering they hold the registration fields, so a new account's credentials
                // become the saved login.
                UpdateManager.loginUser = data.getString("user");
                UpdateManager.loginPassword = data.getString("pass");

                TcpClient.ApiClient.request("user", "join", data, new JsonValidator() {
                    @Override
                    public boolean validate(JSONObject jsonObject) {

                        pr.dismiss();

                        if (jsonObject.optString("controller").equals("user") && jsonObject.optString("action").equals("login")) {

                            try {
                                // The user, pass and last_login_method preferences are written
                                // only when the reply's "data" string parses as a JSON object. If
                                // getString or the parse throws, the preferences are skipped but
                                // setLoggedIn(true) and restorePurchases still run.
                                new JSONObject(jsonObject.getString("data"));
                                AppUtils.setStringPref("user", UpdateManager.loginUser, App.getInstance().getAppContext());
                                AppUtils.setStringPref("pass", UpdateManager.loginPassword, App.getInstance().getAppContext());
                                AppUtils.setStringPref("last_login_method", "default", App.getInstance().getAppContext());

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            setLoggedIn(true);
                            restorePurchases();
                        } else {
                            setLoggedIn(false);
                            connectingText.setVisibility(View.GONE);

                            // A failed registration stays on the registration form and clicks the
                            // captcha image, which fetches a fresh captcha and id. It does not add
                            // to failedLoginCount, although the threshold check below still runs.
                            if (register) {
                                loginLayout.setVisibility(View.GONE);
                                registerLayout.setVisibility(View.VISIBLE);
                                captchaImage.callOnClick();
                            } else {
                                failedLoginCount++;
                                loginLayout.setVisibility(View.VISIBLE);
                                registerLayout.setVisibility(View.GONE);
                            }

                            if (failedLoginCount >= 2) {
                                if (!AppUtils.getStringPref("server", App.getInstance().getAppContext()).equals("live")) {
                                    AppUtils.setStringPref("server", "live", App.getInstance().getAppContext());

                                    DialogUtils.showConfirmDialogWithCancel(AppUtils.getResourceString(R.string.txt_switch_server), AppUtils.getResourceString(R.string.msg_login_fail_server), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            Intent mStartActivity = new Intent(App.getInstance().getAppContext(), commandCenter.class);
                                            mStartActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                            mStartActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            App.getInstance().getAppContext().startActivity(mStartActivity);
                                        }
                                    }, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });
                                }
                            }
                        }
                        return false;
                    }
                });

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The stored runnable runs in onRequestPermissionsResult only for request 501 when the first
     * result is granted.
     */
    public void setPermissionAction(Runnable runnable) {
        permissionAction = runnable;
    }

    public void appendNotification(String text) {
        if (!notiText.getText().toString().equals("")) {
            notiText.append("\n");
        }
        notiText.append("- " + text);

        getInstance().alertLayout.setVisibility(View.VISIBLE);

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                String txt = notiText.getText().toString();
                int cut = txt.indexOf("\n");
                // With no newline left, only one line remains, so clicking the clear button
                // removes it and hides alertLayout. After a manual clear, later timers find "" and
                // click it again, which does no harm.
                if (cut == -1) {
                    clearNotiButton.callOnClick();
                } else {
                    cut++;
                    txt = txt.substring(cut, txt.length());
                    notiText.setText(txt);
                }
            }
        }, 7000);
    }

    // Turn on/off the ui layers
    public void showScreen(int screenNum) {
        // Cleared on every screen change. Because showMessages calls this first, its check for an
        // empty room id always finds one and selects the default room.
        chatPanel.activeRoomId = "";
        // Every frame, the chat container and the help frame are hidden first. Each caller then
        // makes its own frame visible after this returns.
        HardwareView.hardwareFrame.setVisibility(View.GONE);
        connectionFrame.setVisibility(View.GONE);
        softwareFrame.setVisibility(View.GONE);
        chatContainer.setVisibility(View.GONE);
        missionsFrame.setVisibility(View.GONE);
        desktopFrame.setVisibility(View.GONE);
        ranksFrame.setVisibility(View.GONE);
        filesFrame.setVisibility(View.GONE);
        shopFrame.setVisibility(View.GONE);
        guildFrame.setVisibility(View.GONE);
        emailFrame.setVisibility(View.GONE);
        settingsFrame.setVisibility(View.GONE);
        helpFrame.setVisibility(View.GONE);
        SoundPlayer.playAtVolume(R.raw.swipe2, (float) 1);

        // Only 1, which prepareScreen passes, locks the screen to landscape. showMessages passes 2
        // and gets free sensor rotation.
        if (screenNum == 1) {
            setLandscape();
        } else {
            setPortrait();
        }

        // Tutorial gating applies while reputation is under 50 and "tutorials_finished" is empty.
        // The five nav icons are hidden, then uncovered one by one as each tutorial preference is
        // set, and the terminal shows the text for the first step still open. The files icon stays
        // hidden for the whole tutorial.
        if (UpdateManager.reputation < 50 && AppUtils.getStringPref("tutorials_finished", this).equals("")) {
            JSONObject terminalData = new JSONObject();

            connectionImage.setVisibility(View.GONE);
            missionsImage.setVisibility(View.GONE);
            softwareImage.setVisibility(View.GONE);
            hardwareImage.setVisibility(View.GONE);
            filesImage.setVisibility(View.GONE);

            // Worked case: desktop, daily package, connection manager, add-ip and connect-ip are
            // all set but upgrade-cpu is empty. That shows the connection and hardware icons,
            // leaves software, missions and files hidden, and puts the CPU upgrade text in the
            // terminal.
            if (AppUtils.getStringPref("tutorial_desktop", this).equals("")) {
                desktopFrame.setVisibility(View.GONE);
                // If building the JSON throws, the exception is swallowed and the terminal is not
                // updated for this step.
                try {
                    terminalData.put("txt", AppUtils.getResourceString(R.string.tutorial_desktop));
                    UserController.getInstance().terminalclearAction(terminalData);
                } catch (JSONException e) {
                }
            } else if (AppUtils.getStringPref("tutorial_daily_package", this).equals("")) {
                try {
                    terminalData.put("txt", AppUtils.getResourceString(R.string.tutorial_open_daily_package));
                    UserController.getInstance().terminalclearAction(terminalData);
                } catch (JSONException e) {
                }
            } else {
                connectionImage.setVisibility(View.VISIBLE);
                if (AppUtils.getStringPref("tutorial_connection_manager", this).equals("")) {
                    try {
                        terminalData.put("txt", AppUtils.getResourceString(R.string.tutorial_connection_manager));
                        UserController.getInstance().terminalclearAction(terminalData);
                    } catch (JSONException e) {
                    }
                } else if (AppUtils.getStringPref("tutorial_add_ip", this).equals("")) {
                    try {
                        terminalData.put("txt", AppUtils.getResourceString(R.string.tutorial_add_ip));
                        UserController.getInstance().terminalclearAction(terminalData);
                    } catch (JSONException e) {
                    }
                } else if (AppUtils.getStringPref("tutorial_connect_ip", this).equals("")) {
                    try {
                        terminalData.put("txt", AppUtils.getResourceString(R.string.tutorial_connect_ip));
                        AppUtils.copyGeneral("192.168.0.1");
                        UserController.getInstance().terminalclearAction(terminalData);
                    } catch (JSONException e) {
                    }
                } else {
                    hardwareImage.setVisibility(View.VISIBLE);
                    if (AppUtils.getStringPref("tutorial_upgrade_cpu", this).equals("")) {
                        try {
                            terminalData.put("txt", AppUtils.getResourceString(R.string.tutorial_upgrade_cpu));
                            UserController.getInstance().terminalclearAction(terminalData);
                        } catch (JSONException e) {
                        }
                    } else {
                        // Reached only after the CPU step is done. The software icon appears, and
                        // the password-cracker upgrade text shows until its preference is set.
                        softwareImage.setVisibility(View.VISIBLE);
                        if (AppUtils.getStringPref("tutorial_upgrade_passcrack", this).equals("")) {
                            try {
                                terminalData.put("txt", AppUtils.getResourceString(R.string.tutorial_upgrade_passcrack));
                                UserController.getInstance().terminalclearAction(terminalData);
                            } catch (JSONException e) {
                            }
                        } else {
                            // Reaching this branch means the password-cracker step is done. The
                            // missions icon appears; tapping it sets both "tutorial_missions" and
                            // "tutorials_finished", which ends gating on the next showScreen.
                            missionsImage.setVisibility(View.VISIBLE);
                            if (AppUtils.getStringPref("tutorial_missions", this).equals("")) {
                                try {
                                    terminalData.put("txt", AppUtils.getResourceString(R.string.tutorial_missions));
                                    UserController.getInstance().terminalclearAction(terminalData);
                                } catch (JSONException e) {
                                }
                            }
                        }
                    }
                }
            }
        } else {
            // Outside the tutorial, all five nav icons are shown again. Screens reached after the
            // tutorial ends restore icons that earlier gating hid.
            connectionImage.setVisibility(View.VISIBLE);
            missionsImage.setVisibility(View.VISIBLE);
            softwareImage.setVisibility(View.VISIBLE);
            hardwareImage.setVisibility(View.VISIBLE);
            filesImage.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Runs on a new thread because Android does not allow network reads on the main thread. It
     * reads the whole response from the captcha host for the current server, joins the lines,
     * Base64-decodes the bytes into a bitmap, and then updates the ImageView on the UI thread.
     */
    private void fetchCaptcha() {
        Thread captchaThread = new Thread(new Runnable() {
            public void run() {
                try {
                    final URL url = new URL("http://" + TcpClient.captchaHosts.get(AppUtils.getServer()));
                    final URLConnection connection = url.openConnection();

                    BufferedReader r = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                    String line, code = "";

                    while ((line = r.readLine()) != null) {
                        // readLine drops the line breaks. That does not affect Base64.DEFAULT,
                        // which ignores whitespace in any case.
                        code = code.concat(line);
                    }
                    r.close();
                    byte[] captchaBytes = Base64.decode(code, Base64.DEFAULT);
                    // BitmapFactory returns null for bytes it cannot decode. The image view is
                    // then cleared, while the tag still takes the new id.
                    final Bitmap captchaBitmap = BitmapFactory.decodeByteArray(captchaBytes, 0, captchaBytes.length);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The "hc-id" response header is kept as the image tag, and
                            // attemptLogin sends it back as "rid" so the server can match the
                            // typed answer to this captcha.
                            captchaImage.setTag(connection.getHeaderField("hc-id"));
                            captchaImage.setImageBitmap(captchaBitmap);

                        }
                    });
                } catch (Exception e) {
                    // Any network or decode failure is only printed, so the previous captcha and
                    // its id stay in place.
                    e.printStackTrace();
                }
            }
        });
        captchaThread.start();
    }

    /**
     * Sensor landscape allows both landscape directions. onCreate calls it before inflating the
     * layout, so the login form starts in landscape.
     */
    private void setLandscape() {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        landscape = true;
    }

    /**
     * Full sensor allows every orientation, including upside-down portrait.
     */
    private void setPortrait() {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
        landscape = false;
    }

    /**
     * Called from onCreate only when storeType is 1, before any restorePurchases call. The Amazon
     * purchasing service sends its replies to this listener, so it must be registered before
     * getUserData or getPurchaseUpdates.
     */
    private void registerPurchaseListener() {

        sessionTracker = new SessionTracker(this);

        final PurchaseListener listener = new PurchaseListener(sessionTracker);
        PurchasingService.registerListener(this.getApplicationContext(), listener);
    }

    /**
     * For store 0 it asks the bound Play billing service (API version 3) for owned in-app items
     * and sends each one to the server's "user"/"purchase" action. For store 1 it asks the Amazon
     * service for user data and purchase updates, whose replies go to the registered
     * PurchaseListener.
     */
    public void restorePurchases() {
        if (UpdateManager.storeType == 0) {
            Bundle ownedItems;
            try {
                ownedItems = billingService.getPurchases(3, this.getPackageName(), "inapp", null);

                int response = ownedItems.getInt("RESPONSE_CODE");
                // Response code 0 is the billing API's success code. For any other code nothing is
                // sent.
                if (response == 0) {
                    ArrayList<String> ownedSkus = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                    ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                    ArrayList<String> signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                    ownedItems.getString("INAPP_CONTINUATION_TOKEN");

                    // The three lists run in parallel: index i of the item, data and signature
                    // lists describes the same purchase, so the server gets matching sku, data and
                    // signature values.
                    for (int i = 0; i < purchaseDataList.size(); ++i) {
                        String purchaseData = purchaseDataList.get(i);
                        String signature = signatureList.get(i);
                        String sku = ownedSkus.get(i);

                        JSONObject requestData = new JSONObject();
                        try {
                            requestData.put("sku", sku);
                            requestData.put("RESPONSE_CODE", response);
                            requestData.put("INAPP_PURCHASE_DATA", purchaseData);
                            requestData.put("INAPP_DATA_SIGNATURE", signature);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        TcpClient.ApiClient.request("user", "purchase", requestData);
                    }
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            } catch (Exception e) {

            }
        }

        if (UpdateManager.storeType == 1) {
            PurchasingService.getUserData();
            // false asks only for updates since the last request rather than the full purchase
            // history. onResume repeats this for store 1.
            PurchasingService.getPurchaseUpdates(false);
        }
    }

    /**
     * Uses request code 9001, which onActivityResult sends to handleSignInResult. startGplusLink
     * uses 9002 for the account-link path.
     */
    private void startGplusSignIn() {
        Intent signInIntent = com.google.android.gms.auth.api.Auth.GoogleSignInApi.getSignInIntent(signInClient);
        startActivityForResult(signInIntent, 9001);
    }

    /**
     * Links the signed-in Google account to the account already logged in, by sending the ID token
     * to "user"/"gplusconnect". A reply with action "toast" clears the saved email and records
     * "gplus" as the login method, so the next start signs in through Google.
     */
    private void handleGplusLink(com.google.android.gms.auth.api.signin.GoogleSignInResult result) {
        if (result.isSuccess()) {
            String idToken = result.getSignInAccount().getIdToken();

            final ProgressDialog pr = new ProgressDialog(commandCenter.getInstance());
            pr.setTitle(AppUtils.getResourceString(R.string.prc_loading));
            pr.setMessage(AppUtils.getResourceString(R.string.please_wait_connecting_gplus));
            // Unlike the login dialog, this one keeps the default cancelable setting, so the user
            // can dismiss it before the reply arrives.
            pr.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pr.show();

            JSONObject data = new JSONObject();
            try {
                data.put("auth", idToken);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            TcpClient.ApiClient.request("user", "gplusconnect", data, new JsonValidator() {
                @Override
                public boolean validate(JSONObject jsonObject) {
                    pr.dismiss();
                    if (jsonObject.optString("action").equals("toast")) {
                        AppUtils.setStringPref("email", "", App.getInstance().getAppContext());
                        AppUtils.setStringPref("last_login_method", "gplus", App.getInstance().getAppContext());
                    }
                    return false;
                }
            });
        } else {
            LogHelper.info("FL :" + result.toString());
            Toast.makeText(App.getInstance().getCurrentActivity(), AppUtils.getResourceString(R.string.failed_login_g_plus), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Request 1001 re-sends owned purchases to the server and closes the open ShopDialog. Any
        // exception from close, such as a null instance, is ignored.
        if (requestCode == 1001) {
            restorePurchases();
            try {
                ShopDialog.instance.close();
            } catch (Exception e) {
            }
        }

        try {
            // Both Google codes decode the result the same way and differ only in the handler.
            // Exceptions from decoding or handling are swallowed.
            if (requestCode == 9001) {
                com.google.android.gms.auth.api.signin.GoogleSignInResult result = com.google.android.gms.auth.api.Auth.GoogleSignInApi.getSignInResultFromIntent(data);
                handleSignInResult(result);
            }
            if (requestCode == 9002) {
                com.google.android.gms.auth.api.signin.GoogleSignInResult result = com.google.android.gms.auth.api.Auth.GoogleSignInApi.getSignInResultFromIntent(data);
                handleGplusLink(result);
            }
        } catch (Exception e) {

        }
    }

    @Override
    public void onBackPressed() {

        // Replaces the default back action with a confirmation. Only the positive button acts: it
        // closes the TCP client, finishes the activity and kills the process.
        DialogUtils.showConfirmDialogWithCancel("Disconnect ?", "Are you sure you want to exit?", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        TcpClient.ApiClient.close();
                        finish();
                        android.os.Process.killProcess(android.os.Process.myPid());
                        System.exit(0);
                        break;
                }
            }
        }, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // The title feature and fullscreen flags are set before super.onCreate and setContentView,
        // because window features must be requested before the content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        FilterHolder.initAcceptAllFilter();
        super.onCreate(savedInstanceState);

        // Registered as App's current activity and as the static instance before anything below
        // can call prepareScreen or getInstance.
        App.getInstance().setCurrentActivity(this);

        instance = this;
        inputMethodManager = (InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE);

        if (UpdateManager.storeType == 1) {
            registerPurchaseListener();
        }

        // Asks for an ID token for the web client id. That token is the "auth" value sent to the
        // server. enableAutoManage connects and disconnects the sign-in client with this
        // activity's lifecycle and sends unresolved failures to onConnectionFailed.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.default_web_client_id))
                .requestEmail()
                .build();

        signInClient = new GoogleApiClient.Builder(this)
                .enableAutoManage(this, this)
                .addApi(com.google.android.gms.auth.api.Auth.GOOGLE_SIGN_IN_API, gso)
                .build();

        MessageController.getInstance();
        UserController.getInstance();
        UserController.createTerminal();

        setLandscape();

        // Created before any broadcast can arrive, because setLoggedIn(false) and showScreen both
        // use chatPanel.
        chatPanel = new ChatRoomManager();

        setContentView(R.layout.activity_command_center);

        // Binds the Play billing service by explicit package. billingConnection stores the
        // interface when it arrives. A bind failure is ignored and billingService stays null.
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        try {
            bindService(serviceIntent, billingConnection, Context.BIND_AUTO_CREATE);
        } catch (Exception e) {
        }

        // Connected in onStart and disconnected in onStop. getInvitation passes false so no deep
        // link opens by itself. A successful result stores the invitation id as "referer", which
        // later login, register and Google login requests include.
        apiClient = new GoogleApiClient.Builder(this)
                .addApi(com.google.android.gms.appinvite.AppInvite.API)
                .build();

        com.google.android.gms.appinvite.AppInvite.AppInviteApi.getInvitation(apiClient, this, false)
                .setResultCallback(new com.google.android.gms.common.api.ResultCallback<com.google.android.gms.appinvite.AppInviteInvitationResult>() {
                    @Override
                    public void onResult(com.google.android.gms.appinvite.AppInviteInvitationResult result) {
                        if (result.getStatus().isSuccess()) {
                            AppUtils.setStringPref("referer", com.google.android.gms.appinvite.AppInviteReferral.getInvitationId(result.getInvitationIntent()), App.getInstance().getCurrentActivity());
                        } else {
                            Toast.makeText(App.getInstance().getCurrentActivity(), "Invite failed!", Toast.LENGTH_LONG);
                        }
                    }
                });

        tutorialButton1 = (Button) this.findViewById(R.id.tut_1);
        tutorialButton2 = (Button) this.findViewById(R.id.tut_2);
        tutorialButton3 = (Button) this.findViewById(R.id.tut_3);
        tutorialButton4 = (Button) this.findViewById(R.id.tut_4);
        tutorialButton5 = (Button) this.findViewById(R.id.tut_5);
        tutorialButton6 = (Button) this.findViewById(R.id.tut_6);
        chatBar = (LinearLayout) this.findViewById(R.id.chat_b);

        // The "hide_b_chat" preference value "1" hides the chat bar, and any other value shows it.
        if (AppUtils.getStringPref("hide_b_chat", getInstance()).equals("1")) {
            chatBar.setVisibility(View.GONE);
        } else {
            chatBar.setVisibility(View.VISIBLE);
        }

        this.loggedInLayout = (LinearLayout) this.findViewById(R.id.main_loggedin);
        this.notLoggedInLayout = (RelativeLayout) this.findViewById(R.id.main_not_logged_in);
        this.connectingText = (TextView) this.findViewById(R.id.connectingLayout);
        this.loginLayout = (LinearLayout) this.findViewById(R.id.loginLayout);
        this.googleLoginLayout = (LinearLayout) this.findViewById(R.id.login_g);
        this.registerLayout = (LinearLayout) this.findViewById(R.id.registerLayout);
        this.alphaLayout = (LinearLayout) this.findViewById(R.id.alpha_layout);
        this.extraMenu = (LinearLayout) this.findViewById(R.id.extra_menu);
        this.guildMenu = (LinearLayout) this.findViewById(R.id.tmenu_guild);
        this.emailMenu = (LinearLayout) this.findViewById(R.id.tmenu_email);
        this.shopMenu = (LinearLayout) this.findViewById(R.id.tmenu_shop);
        this.dashMenu = (LinearLayout) this.findViewById(R.id.tmenu_dash);
        this.bbsMenu = (LinearLayout) this.findViewById(R.id.tmenu_bbs);
        this.ranksMenu = (LinearLayout) this.findViewById(R.id.tmenu_ranks);

        // Each extra-menu entry first closes the extra menu. The guild, email, shop and ranks
        // entries then reset the screen through prepareScreen before opening their panel.
        guildMenu.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                extraMenu.setVisibility(View.GONE);
                prepareScreen();
                guildModule.show();
            }
        });

        emailMenu.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                extraMenu.setVisibility(View.GONE);
                prepareScreen();
                emailModule.show();
            }
        });

        shopMenu.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                extraMenu.setVisibility(View.GONE);
                prepareScreen();
                shopModule.openShop();
            }
        });

        // The dash and board entries skip prepareScreen, so the current frame stays visible behind
        // what they open.
        dashMenu.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                extraMenu.setVisibility(View.GONE);
                DashDialog.getInstance().show();
            }
        });

        bbsMenu.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                extraMenu.setVisibility(View.GONE);
                // Clicks the dash stat view, whose listener is set later in this method and opens
                // a new ShopDialog. The listener is looked up at click time, so the order of setup
                // does not matter.
                UpdateManager.dashView.callOnClick();
            }
        });

        ranksMenu.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                extraMenu.setVisibility(View.GONE);
                prepareScreen();
                ranksFrame.setVisibility(View.VISIBLE);
                ranksModule.loadRanks();
            }
        });

        this.notConnectingText = (TextView) this.findViewById(R.id.not_connecting);
        this.forumRegisterText = (TextView) this.findViewById(R.id.forum_help_register);
        this.chatLastText = (TextView) this.findViewById(R.id.txt_chat_last);
        this.otherMethodText = (TextView) this.findViewById(R.id.other_method);
        this.resetPassView = (TextView) this.findViewById(R.id.reset_pass);
        this.chatLastImage = (ImageView) this.findViewById(R.id.img_chat_last);
        this.gplusImage = (ImageView) this.findViewById(R.id.gplus);
        this.gplus2Image = (ImageView) this.findViewById(R.id.gplus2);
        this.extraMenuButton = (ImageView) this.findViewById(R.id.btn_extra_menu);

        this.notiText = (TextView) this.findViewById(R.id.noti_text);
        this.alertLayout = (LinearLayout) this.findViewById(R.id.alert_layout);
        this.clearNotiButton = (Button) this.findViewById(R.id.clear_noti);
        this.dashShopLayout = (LinearLayout) this.findViewById(R.id.dash_open_shop);
        this.lowReputationView = this.findViewById(R.id.low_rep_warning);

        // Any stored server other than "live" or empty shows the alpha banner and marks the user
        // as tester or moderator. An empty preference counts as live here, as it does in the terms
        // link below.
        if (!AppUtils.getStringPref("server", App.getInstance().getAppContext()).equals("live")
                && !AppUtils.getStringPref("server", App.getInstance().getAppContext()).equals("")) {
            alphaLayout.setVisibility(View.VISIBLE);
            UpdateManager.testerOrModerator = true;
        } else {
            alphaLayout.setVisibility(View.GONE);
        }

        // UpdateManager's static fields point at these stat views so that it can update them. They
        // must be set before the listeners below are attached to them.
        UpdateManager.cashView = (TextView) this.findViewById(R.id.stat_cash);
        UpdateManager.dashView = (TextView) this.findViewById(R.id.stat_dash);
        UpdateManager.reputationView = (TextView) this.findViewById(R.id.stat_rep);
        UpdateManager.mailView = (TextView) this.findViewById(R.id.stat_mail);
        this.mailTitleText = (TextView) this.findViewById(R.id.mail_title);

        gplusImage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                startGplusSignIn();
            }
        });

        gplus2Image.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                startGplusSignIn();
            }
        });

        extraMenuButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (extraMenu.getVisibility() == View.GONE) {
                    extraMenu.setVisibility(View.VISIBLE);
                } else {
                    extraMenu.setVisibility(View.GONE);
                }
            }
        });

        // Loaded before the receiver is registered, because the ready handler picks the login path
        // from these three values.
        savedUser = AppUtils.getStringPref("user", this);
        savedPassword = AppUtils.getStringPref("pass", this);
        lastLoginMethod = AppUtils.getStringPref("last_login_method", this);

        // The panels get this activity as their context. The static ones are what showSoftware,
        // showSettings and the menu handlers call.
        hardwareView = new HardwareView(this);
        softwareModule = new SoftwarePanel(this);
        missionsModule = new MissionPanel(this);
        connectionModule = new ConnectionPanel(this);
        shopModule = new ShopScreen(this);
        guildModule = new GuildPanel(this);
        emailModule = new MailView(this);
        settingsModule = new SettingsScreen(this);
        ranksModule = new RanksScreen(this);
        filesModule = new FilesView(this);
        desktopFrameModule = new DesktopPanel(this);

        // Each tutorial button opens a fixed external page through AppUtils.openUrl, using the
        // application context.
        tutorialButton1.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.openUrl("https://forum.gamehub.example/viewtopic.php?f=24&t=473", getApplicationContext());
            }
        });

        tutorialButton2.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.openUrl("https://youtu.be/psr2lL7YQsE", getApplicationContext());
            }
        });

        tutorialButton3.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.openUrl("https://www.youtube.com/watch?v=fuw6fCOG4Pc", getApplicationContext());
            }
        });

        tutorialButton4.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.openUrl("https://www.youtube.com/watch?v=_cus1dr40E8", getApplicationContext());
            }
        });

        tutorialButton5.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.openUrl("https://www.youtube.com/watch?v=hP6uMitPVpo", getApplicationContext());
            }
        });

        tutorialButton6.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.openUrl("https://www.youtube.com/watch?v=sMNpLxXoMs4", getApplicationContext());
            }
        });

        // Blinks a trailing cursor on the connecting text.
        final Runnable cursorBlink = new Runnable() {
            @Override
            public void run() {
                // Worked case: "Connecting" becomes "Connecting_" and then "Connecting" again, so
                // the underscore toggles every 500 ms. The text must hold at least one character
                // for the last-character check to work.
                String str = connectingText.getText().toString();
                if (str.substring(str.length() - 1).equals("_")) {
                    str = str.substring(0, str.length() - 1);
                    connectingText.setText(str);
                } else {
                    str = str + "_";
                    connectingText.setText(str);
                }
                // The runnable reposts itself. A connected broadcast removes it, and a disconnect
                // after boot posts it again.
                handler.postDelayed(this, 500);
            }
        };

        notConnectingText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.openUrl("https://forum.gamehub.example/viewforum.php?f=3", App.getInstance().getAppContext());
            }
        });

        forumRegisterText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.openUrl("http://forum.gamehub.example/viewtopic.php?f=4&t=279", App.getInstance().getAppContext());
            }
        });

        // The mail stat and the mail title both open the email panel after the standard screen
        // reset, and the cash stat opens the shop.
        UpdateManager.mailView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                prepareScreen();
                emailModule.show();
            }
        });

        this.mailTitleText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                prepareScreen();
                emailModule.show();
            }
        });

        UpdateManager.cashView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                prepareScreen();
                shopModule.openShop();
            }
        });

        // Also clicked by appendNotification's timer when the last queued line expires.
        clearNotiButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                notiText.setText("");
                alertLayout.setVisibility(View.GONE);
            }
        });

        // Respond to the connect/disconnect events (show/hide surround ui)
        statusReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // On ready, Google sign-in starts when it was the last method used. Otherwise a
                // saved password triggers attemptLogin(false), which still needs a saved user and
                // only shows the logged-out layout if that is empty. With no saved password, the
                // Google login choice is shown.
                if (intent.getAction().equals(TcpClient.readyAction)) {
                    if (lastLoginMethod.equals("gplus")) {
                        startGplusSignIn();
                    } else {
                        if (!savedPassword.equals("")) {
                            attemptLogin(false);
                        } else {
                            googleLoginLayout.setVisibility(View.VISIBLE);
                            loginLayout.setVisibility(View.GONE);
                            registerLayout.setVisibility(View.GONE);
                            connectingText.setVisibility(View.GONE);
                        }
                    }
                }

                if (intent.getAction().equals(TcpClient.connectedAction)) {
                    bootComplete = true;
                    SoundPlayer.playAtVolume(R.raw.boot_2, 0.7f);

                    try {
                        // Connecting stops the cursor blink and cancels any pending exit, so a
                        // connection that arrives while paused also stops the background kill.
                        // Exceptions here are ignored.
                        handler.removeCallbacks(cursorBlink);
                        handler.removeCallbacks(cursorBlink);
                        handler.removeCallbacks(exitRunnable);
                    } catch (Exception e) {

                    }

                    notConnectingText.setVisibility(View.GONE);
                }

                // While connecting, every form is hidden, the connecting text is shown and the
                // logged-in view is torn down, which also clears chat rooms and stops updates.
                if (intent.getAction().equals(TcpClient.connectingAction)) {
                    loginLayout.setVisibility(View.GONE);
                    googleLoginLayout.setVisibility(View.GONE);
                    registerLayout.setVisibility(View.GONE);
                    connectingText.setVisibility(View.VISIBLE);
                    setLoggedIn(false);
                }

                // Both disconnect and error reset the UI to the connecting state. The sound, the
                // blink restart and App.onConnectionLost only run if a boot had completed.
                if (intent.getAction().equals(TcpClient.disconnectedAction) || intent.getAction().equals(TcpClient.errorAction)) {
                    if (bootComplete) {
                        SoundPlayer.playAtVolume(R.raw.computer_error, (float) 0.1);
                        handler.post(cursorBlink);

                        App.onConnectionLost();
                    }
                    bootComplete = false;
                    loginLayout.setVisibility(View.GONE);
                    googleLoginLayout.setVisibility(View.GONE);
                    registerLayout.setVisibility(View.GONE);
                    connectingText.setVisibility(View.VISIBLE);
                    setLoggedIn(false);
                }

                // Re-attached on every broadcast this receiver gets, including chat and closed
                // events that match none of the checks above. The click opens messages, which
                // selects the default room, and then switches to the room id kept in the view's
                // tag.
                chatLastText.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        messagesImage.callOnClick();
                        chatPanel.selectRoom((String) v.getTag());
                    }
                });
            }
        };

        IntentFilter status = new IntentFilter();
        status.addAction(TcpClient.connectingAction);
        status.addAction(TcpClient.connectedAction);
        status.addAction(TcpClient.closedAction);
        status.addAction(TcpClient.errorAction);
        status.addAction(TcpClient.disconnectedAction);
        status.addAction(TcpClient.readyAction);
        status.addAction(AppUtils.CHAT_RECEIVED_ACTION);
        // Registered with the application-wide LocalBroadcastManager and removed in onDestroy.
        LocalBroadcastManager.getInstance(App.getInstance().getAppContext()).registerReceiver(statusReceiver, status);

        ((EditText) this.findViewById(R.id.txt_user)).setText(savedUser);
        ((EditText) this.findViewById(R.id.txt_pass)).setText(savedPassword);
        // This local variable hides the static otherMethodText field, but both were looked up from
        // the same view id.
        TextView otherMethodText = (TextView) this.findViewById(R.id.other_method);
        Button loginButton = (Button) this.findViewById(R.id.btn_login);

        final Button registerGoButton = (Button) this.findViewById(R.id.btn_register_go);
        final Button registerButton = (Button) this.findViewById(R.id.btn_register);
        Button regCancelButton = (Button) this.findViewById(R.id.reg_cancel);

        otherMethodText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                registerLayout.setVisibility(View.GONE);
                googleLoginLayout.setVisibility(View.GONE);
                loginLayout.setVisibility(View.VISIBLE);
            }
        });

        loginButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                SoundPlayer.playAtVolume(R.raw.click_on, (float) 0.1);
                manualLogin = true;
                attemptLogin(false);
            }
        });

        // Sets manualLogin so the request is sent without saved credentials, and keeps the button
        // disabled for 2000 ms so a second tap cannot send another registration during that time.
        registerButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                SoundPlayer.playAtVolume(R.raw.click_on, (float) 0.1);
                manualLogin = true;
                registerButton.setEnabled(false);
                registerButton.setEnabled(false);
                attemptLogin(true);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        registerButton.setEnabled(true);
                    }
                }
                        , 2000);
            }
        });

        regCancelButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                registerLayout.setVisibility(View.GONE);
                googleLoginLayout.setVisibility(View.GONE);
                loginLayout.setVisibility(View.VISIBLE);
            }
        });

        // Fetches a captcha every time the registration form opens, so the image tag holds an id
        // before the user submits.
        registerGoButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                loginLayout.setVisibility(View.GONE);
                googleLoginLayout.setVisibility(View.GONE);
                registerLayout.setVisibility(View.VISIBLE);
                fetchCaptcha();
            }
        });

        this.resetPassView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog returns the entered value as a JSON object, which is sent unchanged
                // as the data of the "user"/"request_pass" request.
                AppInputDialog.getInstance().show(AppUtils.getResourceString(R.string.tit_your_email), new JsonValidator() {

                    @Override
                    public boolean validate(JSONObject jsonObject) {
                        TcpClient.ApiClient.request("user", "request_pass", jsonObject);
                        return false;
                    }

                });
            }
        });

        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        // A dim-screen wake lock, taken with no timeout, keeps the display on while the activity
        // exists. onDestroy releases it.
        wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "My Tag");
        wakeLock.acquire();
        connectionImage = (ImageView) this.findViewById(R.id.img_connection);
        softwareImage = (ImageView) this.findViewById(R.id.img_software);
        hardwareImage = (ImageView) this.findViewById(R.id.img_hardware);
        messagesImage = (ImageView) this.findViewById(R.id.img_messages);
        missionsImage = (ImageView) this.findViewById(R.id.img_missions);
        desktopImage = (ImageView) this.findViewById(R.id.img_desktop);
        filesImage = (ImageView) this.findViewById(R.id.img_files);
        helpImage = (ImageView) this.findViewById(R.id.img_help);
        captchaImage = (ImageView) this.findViewById(R.id.img_captcha);

        // Tapping the captcha loads a new image and id, and a failed registration triggers the
        // same tap.
        captchaImage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                fetchCaptcha();
            }
        });

        connectionFrame = this.findViewById(R.id.frame_connection);
        softwareFrame = this.findViewById(R.id.frame_software);
        chatContainer = this.findViewById(R.id.chat_container);
        hardwareFrame = this.findViewById(R.id.frame_hardware);
        missionsFrame = this.findViewById(R.id.frame_missions);
        desktopFrame = this.findViewById(R.id.frame_desktop);
        helpFrame = this.findViewById(R.id.frame_help);
        ranksFrame = this.findViewById(R.id.frame_ranks);
        filesFrame = this.findViewById(R.id.frame_files);
        shopFrame = this.findViewById(R.id.frame_shop);
        guildFrame = this.findViewById(R.id.frame_guild);
        emailFrame = this.findViewById(R.id.frame_email);
        settingsFrame = this.findViewById(R.id.frame_settings);

        messagesImage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showMessages();
            }
        });

        connectionImage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tutorial preference is set before prepareScreen, so the showScreen inside
                // that same call already moves the gating to the next step.
                if (AppUtils.getStringPref("tutorial_connection_manager", commandCenter.getInstance()).equals("")) {
                    AppUtils.setStringPref("tutorial_connection_manager", "1", commandCenter.getInstance());
                }
                prepareScreen();
                currentScreen = commandCenter.screenConnection;
                connectionModule.show();
            }
        });

        softwareImage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showSoftware();
            }
        });

        // currentScreen is set after showHardware returns. The software icon does not change
        // currentScreen.
        hardwareImage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showHardware();
                currentScreen = commandCenter.screenHardware;
            }
        });

        helpImage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                prepareScreen();
                helpFrame.setVisibility(View.VISIBLE);
            }
        });

        missionsImage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The first tap also sets "tutorials_finished". The prepareScreen that follows
                // then takes the non-tutorial branch and shows all five icons.
                if (AppUtils.getStringPref("tutorial_missions", commandCenter.getInstance()).equals("")) {
                    AppUtils.setStringPref("tutorial_missions", "1", commandCenter.getInstance());
                    AppUtils.setStringPref("tutorials_finished", "1", commandCenter.getInstance());
                }
                prepareScreen();
                missionsFrame.setVisibility(View.VISIBLE);
                missionsModule.showMyMissions();
            }
        });

        desktopImage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Written on every tap, before prepareScreen, so gating moves past the desktop
                // step and setLoggedIn opens the desktop on later logins.
                AppUtils.setStringPref("tutorial_desktop", "1", commandCenter.getInstance());
                prepareScreen();
                desktopFrameModule.show();
            }
        });

        filesImage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                prepareScreen();
                filesModule.loadFiles();
                currentScreen = commandCenter.screenFiles;
            }
        });

        UpdateManager.dashView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                new ShopDialog().show();
            }
        });

        dashShopLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                UpdateManager.dashView.callOnClick();
            }
        });

        // Starts the session through AppUtils 2000 ms after creation, by which time the receiver
        // and views above are in place.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                AppUtils.startSession(App.getInstance().getAppContext());
            }
        }, 2000);

        // Starts the cursor blink at once. The first connected broadcast stops it.
        handler.post(cursorBlink);

        final TextView tos = (TextView) this.findViewById(R.id.tos);

        tos.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty server preference falls back to "live" before the API host is looked
                // up. The terms page is opened at "/tos/" on that host.
                String server = AppUtils.getStringPref("server", App.getInstance().getAppContext());
                if (server.equals("")) {
                    server = "live";
                }
                AppUtils.openUrl("http://" + TcpClient.apiHosts.get(server) + "/tos/", getApplicationContext());
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Closes the TCP client, stops its service, removes the receiver and releases the wake
        // lock inside one try. An exception in an earlier step skips the ones after it.
        try {
            TcpClient.ApiClient.close();
            stopService(TcpClient.lastIntent);
            LocalBroadcastManager.getInstance(App.getInstance().getAppContext()).unregisterReceiver(statusReceiver);
            wakeLock.release();
        } catch (Exception e) {
        }

        super.onDestroy();

        // Unbinds only while the service is connected. onStop may already have unbound it, and
        // this try swallows a second unbind.
        try {
            if (billingService != null) {
                unbindService(billingConnection);
            }
        } catch (Exception e) {
        }
    }

    @Override
    protected void onPause() {

        // Worked case: the user leaves at 0 s. Coming back at 30 s runs onStart and onResume,
        // which remove the timer. Staying away until 50 s lets exitRunnable see paused true and
        // end the process.
        super.onPause();
        paused = true;
        handler.postDelayed(exitRunnable, exitDelay);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 501: {
                // An empty result array means the request was interrupted, so it is treated as a
                // denial and the permission toast is shown.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    permissionAction.run();
                } else {
                    Toast.makeText(App.getInstance().getCurrentActivity(), AppUtils.getResourceString(R.string.qr_code_permission), Toast.LENGTH_LONG).show();
                }
                return;
            }
        }
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // A restored activity registers itself again, so static callers and App reach this object.
        App.getInstance().setCurrentActivity(this);
        instance = this;
    }

    @Override
    protected void onResume() {
        // Clears paused and cancels the exit timer before anything else, so a resume within the
        // delay keeps the process alive.
        paused = false;
        handler.removeCallbacks(exitRunnable);

        try {
            App.getInstance().setCurrentActivity(this);
            instance = this;
            super.onResume();
        } catch (Exception e) {

        }

        // The Amazon store asks for user data and purchase updates on every resume. The Play path
        // runs only after login or a 1001 result.
        if (UpdateManager.storeType == 1) {
            restorePurchases();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        paused = false;

        // The invite client is connected here and disconnected in onStop, matching the
        // getInvitation call made in onCreate.
        apiClient.connect();

        App.getInstance().setCurrentActivity(this);
        try {
            handler.removeCallbacks(exitRunnable);
        } catch (Exception e) {

        }
        instance = this;
    }

    @Override
    protected void onStop() {
        // Marks the activity as paused, but only onPause schedules exitRunnable. This disconnects
        // the invite client and unbinds billing, without clearing billingService.
        paused = true;
        super.onStop();

        try {
            apiClient.disconnect();
            if (billingService != null) {
                unbindService(billingConnection);
            }
        } catch (Exception e) {
        }
    }

    /**
     * showScreen(2) hides every frame and allows free rotation, then the chat container is shown.
     * Because showScreen empties activeRoomId, the default room is selected each time.
     */
    public void showMessages() {
        showScreen(2);

        chatContainer.setVisibility(View.VISIBLE);

        if (chatPanel.activeRoomId.equals("")) {
            chatPanel.selectRoom(chatPanel.defaultRoomId);
        }
    }

    /**
     * Same sign-in intent as startGplusSignIn, but request code 9002 makes onActivityResult link
     * the account rather than log in.
     */
    public void startGplusLink() {
        Intent signInIntent = com.google.android.gms.auth.api.Auth.GoogleSignInApi.getSignInIntent(signInClient);
        startActivityForResult(signInIntent, 9002);
    }

    /**
     * Holds the billing interface while Play's billing service is bound. restorePurchases and the
     * unbind calls in onStop and onDestroy read billingService.
     */
    ServiceConnection billingConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(final ComponentName name, final IBinder service) {
            billingService = IInAppBillingService.Stub.asInterface(service);
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            billingService = null;
        }
    };
}
