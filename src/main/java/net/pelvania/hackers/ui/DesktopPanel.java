/*
 * Shows the player's desktop as a grid of files loaded from the server. The constructor binds the
 * grid and sets up a FileListAdapter rooted at "/home/Desktop"; show makes the frame visible and
 * loads that root, while refresh reloads only when the frame is visible and returns to the folder
 * the user was viewing. Both send the same "showMyFiles" request, and their callbacks hide the
 * spinner, store the player's own IP in UpdateManager, and hand the "files" object to the adapter.
 * The views and adapter are static, so each new panel replaces them for all callers.
 */
package net.pelvania.hackers.ui;

import android.app.Activity;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;

import net.pelvania.hackers.Modules.services.TcpClient.ApiClient;
import net.pelvania.hackers.R;
import net.pelvania.hackers.commandCenter;
import net.pelvania.hackers.util.UpdateManager;
import net.pelvania.hackers.util.callbacks.JsonValidator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds static view references set by the constructor; show and refresh need it to have run first.
 */
public class DesktopPanel {

    private static Activity activity ;
    private static LinearLayout desktopFrame;
    public static DesktopPanel instance;
    private static LinearLayout loadingFrame;
    /**
     * Public and static so code outside this panel can reach the desktop listing.
     */
    public static net.pelvania.hackers.adapters.FileListAdapter fileAdapter;
    public static GridView fileGrid;

    public DesktopPanel(Activity parentActivity) {

        instance = this;
        activity = parentActivity;
        // Looks up views in the host activity, so its layout must already be set.
        fileGrid = (GridView) activity.findViewById(R.id.grid_files);

        desktopFrame = (LinearLayout) activity.findViewById(R.id.frame_desktop);
        loadingFrame = (LinearLayout) activity.findViewById(R.id.frame_desktop_loading);


        // Listings start at "/home/Desktop", use the desktop item layout, and label the up entry
        // "Back".
        fileAdapter = new net.pelvania.hackers.adapters.FileListAdapter(true);
        fileAdapter.rootPath = "/home/Desktop";
        fileAdapter.itemLayout = R.layout.desktop_file_item;
        fileAdapter.parentLabel = "Back";
        fileGrid.setAdapter(fileAdapter);
    }


    /**
     * Switches between the grid and the loading frame, showing exactly one of them.
     */
    private void setLoading(boolean state) {
        if(state){
            fileGrid.setVisibility(View.GONE);
            loadingFrame.setVisibility(View.VISIBLE);
        }else{
            fileGrid.setVisibility(View.VISIBLE);
            loadingFrame.setVisibility(View.GONE);

        }
    }

    /**
     * Shows the panel and loads the listing at the desktop root, whatever folder was open before.
     */
    public void show() {
        desktopFrame.setVisibility(View.VISIBLE);
        setLoading(true);
        loadingFrame.setVisibility(View.VISIBLE);


        // The reply's "data" field is a JSON string holding "files" and the player's "ip".
        ApiClient.send(
                "user",
                "showMyFiles",
                null,
                new  JsonValidator() {
                    @Override
                    public boolean validate(JSONObject result) {

                        // The spinner is hidden before parsing, so a bad reply leaves the old grid
                        // showing.
                        setLoading(false);
                        try {
                            JSONObject data = new JSONObject(result.optString("data"));
                            JSONObject files = data.getJSONObject("files");
                            // A missing "ip" stores an empty string.
                            UpdateManager.ownIp = data.optString("ip", "");
                            fileAdapter.loadListing(files, "/home/Desktop");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        return true;
                    }
                });

        // Marks the desktop as the current screen as soon as the request is sent, before the
        // reply.
        commandCenter.currentScreen = commandCenter.screenDesktop;
    }

    public void refresh() {
        // Does nothing while the desktop is hidden.
        if(desktopFrame.getVisibility() == View.VISIBLE){

            // The path is read before the request, so the user returns to the same folder after
            // the reload.
            final String path = fileAdapter.getCurrentPath();

            setLoading(true);

            ApiClient.send(
                    "user",
                    "showMyFiles",
                    null,
                    new  JsonValidator() {
                        @Override
                        public boolean validate(JSONObject result) {

                            setLoading(false);

                            try {
                                JSONObject data = new JSONObject(result.optString("data"));
                                JSONObject files = data.getJSONObject("files");
                                UpdateManager.ownIp = data.optString("ip", "");
                                fileAdapter.loadListing(files);
                                // Loads the new listing first, then moves back to the saved
                                // folder.
                                fileAdapter.navigate(path);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            return true;
                        }
                    });

        }
    }
}
