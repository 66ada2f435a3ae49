package net.pelvania.hackers.Controllers;

import net.pelvania.hackers.dialogs.AppInputDialog;

import org.json.JSONObject;

/**
 * Handles the "VApp" pushes: a running program asking the player for input.
 */
public class VAppController {

    private static VAppController instance;

    public static VAppController getInstance() {
        if (instance == null) {
            instance = new VAppController();
        }
        return instance;
    }

    public void inputAction(JSONObject data) {
        AppInputDialog.getInstance().showWithParams(data);
    }
}
