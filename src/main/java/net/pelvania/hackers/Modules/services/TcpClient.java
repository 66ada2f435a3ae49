/*
 * Owns the socket to the game server. connect opens a TCP connection to port 7337 on the host
 * chosen by the "server" preference, sends a greeting line, then reads lines in a loop and hands
 * each to the LineListener until the stream ends, an error occurs or disconnect stops it. Progress
 * is reported both through gameClient.connectionState and through local broadcasts named by the
 * static action strings, which GameClient listens for. connect blocks for the whole connection, so
 * it must run off the main thread, while sendLine writes through the shared writer from other
 * threads.
 */
package net.pelvania.hackers.Modules.services;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.util.HashMap;
import java.util.Map;

import net.pelvania.hackers.App;
import net.pelvania.hackers.Modules.crypto.RsaKeyManager;
import net.pelvania.hackers.util.AppUtils;
import net.pelvania.hackers.util.callbacks.JsonValidator;

public class TcpClient {
    private String line;
    private LineListener listener = null;
    private boolean running = false;
    PrintWriter writer;
    BufferedReader reader;
    Socket socket = null;
    /**
     * Constructing it loads or generates the RSA key files as a side effect.
     */
    RsaKeyManager keyManager;

    public static Intent lastIntent;
    /**
     * Set by GameClient.linkClient; every method here that touches connectionState needs it set.
     */
    public static GameClient gameClient;
    public static String connectedAction = "net.pelvania.hackers.TCP.CONNECTED";
    public static String errorAction = "net.pelvania.hackers.TCP.ERROR";
    public static String disconnectedAction = "net.pelvania.hackers.TCP.DISCONNECTED";
    public static String closedAction = "net.pelvania.hackers.TCP.CLOSED";
    public static String connectingAction = "net.pelvania.hackers.TCP.CONNECTING";
    public static String readyAction = "net.pelvania.hackers.TCP.READY";
    public static String serverRegion = "live";
    /**
     * Host tables keyed by region; each constructor puts the same values again, which only
     * overwrites existing entries.
     */
    public static Map<String, String> serverHosts = new HashMap<String, String>();
    public static Map<String, String> captchaHosts = new HashMap<String, String>();
    public static Map<String, String> apiHosts = new HashMap<String, String>();
    Context context;

    public TcpClient(LineListener listener, Context context) {
        serverHosts.put("live", "play.studio.example");
        serverHosts.put("beta", "test.studio.example");
        serverHosts.put("alpha", "dev.studio.example");
        serverHosts.put("local", "localhost");

        captchaHosts.put("live", "verify.studio.example");
        captchaHosts.put("beta", "verify.studio.example");
        captchaHosts.put("alpha", "verify.studio.example");
        captchaHosts.put("local", "localhost:7338");

        apiHosts.put("live", "studio.example");
        apiHosts.put("beta", "test.studio.example");
        apiHosts.put("alpha", "dev.studio.example");
        apiHosts.put("local", "localhost:7338");

        this.listener = listener;
        this.keyManager = new RsaKeyManager(context);
        this.context = context;
    }

    public void disconnect() {
        // Setting the state to 0 before closing lets the reading thread treat its SocketException
        // as expected, and its final switch then broadcasts nothing; closedAction is sent instead.
        if (running) {
            try {
                if (gameClient.connectionState > 0) {
                    gameClient.connectionState = 0;
                    AppUtils.broadcastAction(this.context, closedAction);
                    if (socket != null)
                        socket.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            running = false;
        }
    }

    public void sendLine(String line) {
        // checkError flushes and reports any earlier write failure. A writer that is null, because
        // there was no connection yet, or that has failed marks state 3 and broadcasts
        // errorAction, which GameClient turns into a retry.
        if (writer != null && ! writer.checkError()) {
            writer.println(line);
            writer.flush();
        } else {
            gameClient.connectionState = 3;
            AppUtils.broadcastAction(this.context, errorAction);
            Log.i(AppUtils.appName, "Sending Error happened");
        }
    }


    public void connect() {
        if (!running) {
            // Validators waiting on a previous connection are discarded before the new one starts.
            GameClient.pendingResponses.clear();
            gameClient.connectionState = 1;
            running = true;
            serverRegion = AppUtils.getStringPref("server", App.getInstance().getAppContext());

            // An unset "server" preference falls back to the live host.
            if (serverRegion.equals(""))
                serverRegion = "live";

            try {
                InetAddress host = InetAddress.getByName(serverHosts.get(serverRegion));
                Log.e(AppUtils.appName,"[" + host + "] Connecting ...");
                AppUtils.broadcastAction(this.context, connectingAction);

                try {
                    socket = new Socket();
                    // Connecting times out after 10000 ms, but reads have no timeout, so readLine
                    // waits until data arrives, the peer closes or the socket fails.
                    socket.connect(
                            new InetSocketAddress(host, 7337)
                    , 10000);
                    socket.setTcpNoDelay(true);
                    socket.setKeepAlive(true);
                    writer = new PrintWriter(new BufferedWriter(new OutputStreamWriter(socket.getOutputStream())), true);
                    reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                    if (socket.isConnected()) {
                        Log.e(AppUtils.appName, "C: Connected");
                        AppUtils.broadcastAction(this.context, connectedAction);
                        gameClient.connectionState = 4;
                        // The greeting carries the app version code and is sent before any line is
                        // read.
                        sendLine("Hi! Can I Join ?"+AppUtils.getVersionCode()+"\n");
                    }

                    while (running) {
                        line = reader.readLine();
                        // readLine returns null only when the server has closed the stream, which
                        // ends up as disconnectedAction.
                        if (line == null) { //connection Lost
                            gameClient.connectionState = 2;
                            break;
                        }
                        if (line != null && this.listener != null) {
                            this.listener.onLine(line);
                        }
                        line = null;
                    }
                }catch(ConnectException cex){
                    Log.i(AppUtils.appName, "ConnectException " + cex.getMessage());
                    cex.printStackTrace();
                    gameClient.connectionState = 3;
                }catch(SocketException sex){
                    // State 0 here means disconnect closed the socket on purpose, so the exception
                    // is expected and stays silent.
                    if (gameClient.connectionState != 0) {
                        Log.i(AppUtils.appName, "SocketException " + sex.getMessage());
                        sex.printStackTrace();
                        gameClient.connectionState = 3;
                    }
                } catch(Exception ex){
                    Log.i(AppUtils.appName, "Exception "+ex.getMessage());
                    ex.printStackTrace();
                    gameClient.connectionState = 3;
                }
            } catch (Exception e) {
                e.printStackTrace();
                gameClient.connectionState = 3;
            }
            // The connection is over however it ended; its socket and streams are released
            // before anyone hears of it and connects again.
            try {
                // Closing here also ends the reader and writer streams, which belong to the
                // socket.
                if (socket != null)
                    socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // State 2 broadcasts disconnectedAction and state 3 errorAction; other states, such as
            // 0 after disconnect, broadcast nothing.
            switch (gameClient.connectionState) {
                case 2:
                    AppUtils.broadcastAction(this.context, disconnectedAction);
                    running = false;
                    break;
                case 3:
                    AppUtils.broadcastAction(this.context, errorAction);
                    running = false;
                    break;
                default:
                    break;
            }
            // Cleared on every exit path so a later connect call can start a new connection.
            running = false;

        }
    }

    /**
     * Called on connect's thread, once per line, without the line terminator.
     */
    public interface LineListener {
        void onLine(String line);
    }

    /**
     * The request forms of the screens, handed on to the game client.
     */
    public static class ApiClient {
        /**
         * All these forms send encrypted packets; passing a null validator leaves no
         * pendingResponses entry.
         */
        public static void request(String controller, String action, Object data) {
            gameClient.sendPacket(controller, action, data, null);
        }

        public static void request(String controller, String action, Object data, JsonValidator validator) {
            gameClient.sendPacket(controller, action, data, validator);
        }

        public static void send(String controller, String action, Object data) {
            gameClient.sendPacket(controller, action, data, null);
        }

        public static void send(String controller, String action, Object data, JsonValidator validator) {
            gameClient.sendPacket(controller, action, data, validator);
        }

        public static void sendRequest(String controller, String action) {
            gameClient.sendPacket(controller, action, null, null);
        }

        public static void sendRequest(String controller, String action, Object data, JsonValidator validator) {
            gameClient.sendPacket(controller, action, data, validator);
        }

        /**
         * After close, the GameClient's receiver is unregistered, so it no longer reconnects on
         * its own.
         */
        public static void close() {
            gameClient.disconnect();
        }
    }
}
