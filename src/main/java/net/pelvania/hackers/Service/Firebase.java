package net.pelvania.hackers.Service;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

import net.pelvania.hackers.Controllers.F_NotificationController;
import net.pelvania.hackers.Modules.services.TcpClient;

/**
 * Handles only data payloads; a message whose data map is empty is ignored. The "controller" entry
 * picks the handler, and any value other than "notification" or "key" is dropped.
 */
public class Firebase extends FirebaseMessagingService {
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        if(remoteMessage.getData().size() > 0) {
            Map<String, String> data = remoteMessage.getData();
            String controller = remoteMessage.getData().get("controller");
            // A message without a controller is dropped like any other unknown one.
            switch (controller == null ? "" : controller) {
                case "notification":
                    // Calls <action>Action(Map) on the notification controller
                    F_NotificationController instance = F_NotificationController.getInstance();
                    try {
                        // getMethod finds only public methods, so a handler must be public and
                        // take exactly one Map parameter; action "x" resolves to xAction(Map).
                        Method callMethod = instance.getClass().getMethod(data.get("action") + "Action", Map.class);
                        callMethod.invoke(instance, data);
                    } catch (NoSuchMethodException e) {
                        // Reflection failures are only logged, so an unknown action or a throwing
                        // handler drops the message without any other effect.
                        e.printStackTrace();
                    } catch (InvocationTargetException e) {
                        e.printStackTrace();
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    }

                    break;
                case "key":
                    // Stores the raw "action" string on the shared game client; nothing else here
                    // reacts to it.
                    TcpClient.gameClient.pushKey = data.get("action");
                    break;
            }
        }
    }
}
