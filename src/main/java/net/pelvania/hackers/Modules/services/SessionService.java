package net.pelvania.hackers.Modules.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Holds the connection to the game server: it creates the game client once and connects it;
 * stopping the service closes the connection.
 */
public class SessionService extends Service {

    @Override
    public void onCreate() {
        super.onCreate();
        new GameClient().connect();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        TcpClient.gameClient.disconnect();
        super.onDestroy();
    }
}
