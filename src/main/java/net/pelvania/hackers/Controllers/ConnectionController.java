package net.pelvania.hackers.Controllers;

import net.pelvania.hackers.connection.ConnectionPanel;

import org.json.JSONObject;

/**
 * Handles the "connection" pushes and passed-on replies that drive the remote-session panel.
 */
public class ConnectionController {

    private static ConnectionController instance;

    public static ConnectionController getInstance() {
        if (instance == null) {
            instance = new ConnectionController();
        }
        return instance;
    }

    /**
     * The connection/connect reply; a failed one is already handled by the connection manager.
     */
    public void connectAction(JSONObject data) {
        if (data.optInt("status") == 1) {
            ConnectionPanel.instance.showConnected(data);
        }
    }

    public void traceAction(JSONObject data) {
        ConnectionPanel.instance.traceSeconds = data.optInt("seconds");
        ConnectionPanel.instance.startTraceTimer();
    }

    public void softwareAction(JSONObject data) {
        ConnectionPanel.instance.updateSoftwareList(data);
    }
}
