/*
 * Sits between the game screens and the TcpClient connection. It wraps outgoing requests into JSON
 * packets, encrypts them with aesCipher and sends each one as a single line; incoming lines come
 * back through the TcpClient listener into handleIncoming. Requests that pass a JsonValidator are
 * stored in the static pendingResponses map under their packetId, so a reply carrying the same id
 * goes to that validator first. Other replies are routed by their "controller" and "action" fields
 * to a public method named action + "Action" on one of the controller singletons. Construction
 * needs App.getInstance() to be set, because the field initialisers read its context.
 */
package net.pelvania.hackers.Modules.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;

import hcaptcha.Hcaptcha;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

import net.pelvania.hackers.App;
import net.pelvania.hackers.Controllers.ConnectionController;
import net.pelvania.hackers.Controllers.MessageController;
import net.pelvania.hackers.Controllers.UserController;
import net.pelvania.hackers.Controllers.VAppController;
import net.pelvania.hackers.Modules.crypto.AesCipher;
import net.pelvania.hackers.Modules.crypto.RsaKeyManager;
import net.pelvania.hackers.commandCenter;
import net.pelvania.hackers.util.AppUtils;
import net.pelvania.hackers.util.UpdateManager;
import net.pelvania.hackers.util.callbacks.JsonValidator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GameClient {

    /**
     * TcpClient sets 1 while connecting and 4 once connected, 2 when the server ends the stream, 3
     * on an error, and 0 when disconnect closes the socket.
     */
    public Integer connectionState = 0;
    /**
     * Static and shared; TcpClient.connect clears it at each new connection, so validators still
     * waiting on the previous connection are dropped without being called.
     */
    public static Map<String,JsonValidator> pendingResponses = new HashMap<String,JsonValidator>();
    /**
     * Becomes true when the update line arrives in handleIncoming; while it is true, connect
     * starts no new attempt.
     */
    public static boolean authenticated = false;
    public String pendingMessage = "";
    /**
     * Incremented before use, so the first packet carries id "1"; the id "0" is never produced and
     * is read on receipt as "no id".
     */
    int packetCounter = 0;
    public Integer reconnectDelayMs = 4000;
    public String pushKey;

    private Thread reconnectThread;

    /**
     * The listener goes through the static TcpClient.gameClient, so lines reach whichever
     * GameClient linkClient last linked.
     */
    public TcpClient tcpClient = new TcpClient(new TcpClient.LineListener() {
        @Override
        public void onLine(String response) {
            TcpClient.gameClient.handleIncoming(response);
        }
    }, App.getInstance().getAppContext());

    private RsaKeyManager localKeys = new RsaKeyManager(App.getInstance().getAppContext());
    public AesCipher aesCipher = new AesCipher(App.getInstance().getAppContext(), "");
    private BroadcastReceiver connectionReceiver;

    /**
     * tcpClient.connect blocks for the life of the connection, so this task always runs on its own
     * thread, and its exceptions are dropped.
     */
    private Runnable reconnectTask = new Runnable() {
        public void run() {
            try {
                tcpClient.connect();
            } catch(Exception e){}
        }
    };


    public GameClient() {
        registerReceiver();
        linkClient();
    }

    private void registerReceiver() {
        connectionReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals(TcpClient.connectedAction)) {
                }
                if (intent.getAction().equals(TcpClient.connectingAction)) {
                }
                // On an error or disconnect: if commandCenter is paused, that activity is
                // finished; otherwise notConnectingText is shown after 5000 ms and connect is
                // retried after reconnectDelayMs, which is 4000 ms by default.
                if (intent.getAction().equals(TcpClient.errorAction) || intent.getAction().equals(TcpClient.disconnectedAction)) {
                    if (commandCenter.paused) {
                        commandCenter.getInstance().finish();
                    } else {
                        // The Handler posts to the looper of the thread that delivers this
                        // broadcast.
                        final Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    commandCenter.notConnectingText.setVisibility(View.VISIBLE);
                                } catch(Exception e){}
                            }
                        }, 5000);
                        final Runnable reconnect = new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    Log.i(AppUtils.appName, "Reconnecting ...");
                                    connect();
                                } catch(Exception e){}
                            }
                        };
                        try{
                            handler.removeCallbacks(reconnect);
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                        handler.postDelayed(reconnect, reconnectDelayMs);
                    }
                }
            }
        };
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(TcpClient.connectedAction);
        intentFilter.addAction(TcpClient.connectingAction);
        intentFilter.addAction(TcpClient.errorAction);
        intentFilter.addAction(TcpClient.disconnectedAction);
        // Registered with LocalBroadcastManager, so only broadcasts sent inside this process reach
        // the receiver.
        LocalBroadcastManager.getInstance(App.getInstance().getAppContext()).registerReceiver(connectionReceiver, intentFilter);
    }

    private void unregisterReceiver() {
        LocalBroadcastManager.getInstance(App.getInstance().getAppContext()).unregisterReceiver(connectionReceiver);
    }

    private void linkClient() {
        TcpClient.gameClient = this;
    }


    public void disconnect() {
        // Unregistering before the socket closes means the resulting disconnect cannot schedule a
        // reconnect through this receiver.
        this.unregisterReceiver();
        tcpClient.disconnect();
    }

    /**
     * Each line goes out on a fresh thread, keeping network writes off the caller's thread; two
     * quick calls may therefore reach the socket in either order.
     */
    public void sendLine(final String message) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    // Removing inner newlines keeps the whole packet on one line.
                    tcpClient.sendLine(message.replace("\n","")+"\r\n");
                } catch (Exception e) {

                }

            }
        };
        new Thread(runnable).start();
    }

    public void send(String controller,String action){
        send(controller,action,null);
    }

    public void send(String controller, String action, Object data){
        sendPacket(controller, action, data, true, null);
    }

    public void sendPacket(String controller,String action, Object data, Boolean encrypt, JsonValidator validator) {
        JSONObject packet = new JSONObject();
        String message = "";
        try {
            // JSON objects and arrays are stored as their string text, so "data" arrives as a
            // nested string; other values are put as they are, and org.json removes the key when
            // the value is null.
            if(data instanceof JSONObject || data instanceof JSONArray){
                packet.put("data", data.toString());
            }else
                packet.put("data", data);

            packetCounter++;
            packet.put("controller", controller);
            packet.put("action", action);
            packet.put("encrypt_data",encrypt);
            packet.put("packetId", String.valueOf(packetCounter));
            message = packet.toString();
            // The validator is stored before the line is sent, so even a very quick reply can find
            // it.
            if (validator != null) {
                pendingResponses.put(String.valueOf(packetCounter),validator);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if(encrypt){
            try{
                message = aesCipher.encrypt(message);
            }catch (Exception e){
            }
        }else{
            message = "";
        }
        sendLine(message);
    }

    /**
     * Same as the five-argument form with encryption on.
     */
    public void sendPacket(String controller,String action, Object data, JsonValidator validator) {
        sendPacket(controller,action,data,true, validator);
    }

    /**
     * The request, sendRequest and sendForResult forms below all encrypt, and differ only in
     * whether a validator is passed.
     */
    public void request(String controller, String action, Object data) {
        send(controller, action, data);
    }

    public void request(String controller, String action, Object data, JsonValidator validator) {
        sendPacket(controller, action, data, validator);
    }

    public void sendRequest(String controller, String action, Object data) {
        send(controller, action, data);
    }

    public void sendRequest(String controller, String action, Object data, JsonValidator validator) {
        sendPacket(controller, action, data, validator);
    }

    public void sendForResult(String controller, String action, Object data, JsonValidator validator) {
        sendPacket(controller, action, data, validator);
    }

    public void connect() {
        // TcpClient.connect itself ignores calls while a connection is running, so extra threads
        // started here return at once.
        if(!authenticated) {
            reconnectThread = new Thread(reconnectTask);
            reconnectThread.start();
        }
    }

    public void handleIncoming(final String message) {
        String decrypted = "";
        // Two plain-text prefixes are checked before any decryption. A line beginning with the
        // first joined label sequence goes whole to UpdateManager.showUpdateDialog and marks the
        // client authenticated.
        if(message.startsWith(UpdateManager.upLabel + UpdateManager.daLabel + UpdateManager.teLabel)){
            UpdateManager.showUpdateDialog(GameClient.this, message);
            authenticated = true;
        }
        else if(message.startsWith(UpdateManager.suLabel + UpdateManager.reLabel + UpdateManager.bLabel + UpdateManager.roLabel)){
            // The text from index 9 onward is passed to Hcaptcha.getCaptcha, and its result goes
            // to AppUtils.installSessionKey.
            String md5 = message.substring(8+1);
            AppUtils.installSessionKey(GameClient.this, Hcaptcha.getCaptcha(md5));
        }
        else if(!message.equals("")){
            try{
                // Every other non-empty line must decrypt; a line that fails is dropped without
                // notice.
                decrypted = aesCipher.decrypt(message);
            }catch (Exception e){
                return;
            }

            try {
                final JSONObject json = new JSONObject(decrypted);
                // UI updates run on the current activity's UI thread, so setCurrentActivity must
                // have been called with a live activity.
                App.getInstance().getCurrentActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        try {
                            // A missing "playerData" throws here and skips only this block;
                            // validator matching and controller routing below still run, as each
                            // has its own try.
                            JSONObject playerData = json.getJSONObject("playerData");
                            UpdateManager.reputationView.setText(playerData.getString("rep"));
                            UpdateManager.reputation = playerData.getInt("rep");
                            UpdateManager.mailView.setText(playerData.optString("mail", "0"));
                            // "%,d" groups digits with the default locale's separator, e.g. cash
                            // 12345 becomes "12,345 HC" in an English locale.
                            UpdateManager.cashView.setText(String.format("%,d", playerData.optInt("cash", 0)) + " HC");
                            UpdateManager.dashView.setText(String.format("%,d", playerData.optInt("dash", 0)) + UpdateManager.letterDLabel);
                            UserController.cash = playerData.optInt("cash", 0);
                            // Only a reputation above 200 hides the view; exactly 200 leaves it as
                            // it was, and nothing here shows it again.
                            if (playerData.getInt("rep") > 200) {
                                commandCenter.getInstance().lowReputationView.setVisibility(View.GONE);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        try {
                            String packetId = json.optString("packetId", "0");
                            // Ids "0" and "" mark unsolicited messages. The validator is removed
                            // before it is called, so it runs once; if it returns true, routing is
                            // skipped, while false lets the message reach its controller as well.
                            if (!packetId.equals("0") && !packetId.equals("")) {
                                JsonValidator validator = pendingResponses.get(packetId);
                                if (validator != null) {
                                    pendingResponses.remove(packetId);
                                    if (validator.validate(json)) {
                                        return;
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        try {
                            // Reflection maps the action name to a method, e.g. controller "user"
                            // with action "login" calls
                            // UserController.getInstance().loginAction(JSONObject). getMethod
                            // finds only public methods, a missing "data" gives "" which fails to
                            // parse as JSON, and unknown controllers are ignored.
                            switch (json.getString("controller")) {
                                case "message":
                                    MessageController.getInstance().getClass()
                                            .getMethod(json.getString("action") + "Action", JSONObject.class)
                                            .invoke(MessageController.getInstance(), new JSONObject(json.optString("data")));
                                    break;
                                case "user":
                                    UserController.getInstance().getClass()
                                            .getMethod(json.getString("action") + "Action", JSONObject.class)
                                            .invoke(UserController.getInstance(), new JSONObject(json.optString("data")));
                                    break;
                                case "connection":
                                    ConnectionController.getInstance().getClass()
                                            .getMethod(json.getString("action") + "Action", JSONObject.class)
                                            .invoke(ConnectionController.getInstance(), new JSONObject(json.optString("data")));
                                    break;
                                case "VApp":
                                    VAppController.getInstance().getClass()
                                            .getMethod(json.getString("action") + "Action", JSONObject.class)
                                            .invoke(VAppController.getInstance(), new JSONObject(json.optString("data")));
                                default:
                                    break;
                            }
                        } catch (NoSuchMethodException e) {
                            e.printStackTrace();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        } catch (InvocationTargetException e) {
                            e.printStackTrace();
                        } catch (IllegalAccessException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }catch(JSONException e){
            }
        }
    }
}
