/*
 * Turns a flat list of file records, each holding a full path in "p", into a folder listing for
 * one current path at a time. loadListing stores the records and calls navigate, which moves
 * currentPath and rebuilds the positional entries map: back row, folders, files, then six app
 * shortcuts on /home/Desktop. getView draws rows from that map, and a tap navigates, opens an app
 * module or passes the record to FileDetailsDialog. The paste button on row 0 requests an upload
 * into currentPath and shows a timed progress window. The local flag picks the upload source and
 * whether the listing reloads afterwards.
 */
package net.pelvania.hackers.adapters;

import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.pelvania.hackers.App;
import net.pelvania.hackers.Modules.services.TcpClient.ApiClient;
import net.pelvania.hackers.R;
import net.pelvania.hackers.dialogs.FileDetailsDialog;
import net.pelvania.hackers.dialogs.ProgressWindow;
import net.pelvania.hackers.commandCenter;
import net.pelvania.hackers.util.AppUtils;
import net.pelvania.hackers.util.UpdateManager;
import net.pelvania.hackers.util.callbacks.JsonValidator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FileListAdapter extends BaseAdapter {

    /**
     * Shared by every instance and refilled by each constructor. It maps a row's type (its "y"
     * value, or "dir" for folder and back rows) to a drawable or mipmap id.
     */
    public static Map<String,Integer> iconByType = new HashMap<>();
    /**
     * Rows keyed by list position. navigate clears it and always inserts with key entries.size(),
     * so keys stay contiguous from 0 and match list positions.
     */
    private Map<Integer, JSONObject> entries = new HashMap<>();
    public String currentPath = "/";
    /**
     * Chooses "self" or "remote" as the upload source and whether the listing reloads through
     * showMyFiles after an upload; it is also passed on to FileDetailsDialog.
     */
    private boolean local = false;
    public boolean showFiles=true;
    /**
     * Lowest folder the listing may show: navigate falls back to it when currentPath gets shorter,
     * and no back row is added while currentPath equals it.
     */
    public String rootPath = "/";
    /**
     * Text of the back row; when empty, the row reads ".. [currentPath]".
     */
    public String parentLabel = "";
    /**
     * Row layout inflated by getView. It must hold file_name and file_icon, while the size text is
     * only touched when file_list_paste_file also exists in it.
     */
    public int itemLayout = R.layout.rt_list_file_item;


    /**
     * Records from the last loadListing. navigate scans them twice and writes "is_dir" and "n"
     * into the same objects for the records it lists.
     */
    private JSONArray rawEntries;
    /**
     * Returns the text after the last slash, or the whole string when there is none:
     * "/home/Desktop/a.txt" gives "a.txt".
     */
    public static String baseName(String path) {
        return path.substring(path.lastIndexOf("/")+1);
    }
    // a name without an extension is treated as a directory
    private boolean isDirectory(String name) {
        // A dot at index 0 also counts as no extension: "notes.txt" (dot at 5) is a file, while
        // ".cfg" (dot at 0) and "bin" (no dot, -1) are directories.
        return baseName(name).indexOf(".") <= 0;
    }
    /**
     * Built with this adapter and shown for any file row whose type is not one of the app types.
     */
    private FileDetailsDialog fileActions;

    /**
     * When the closing navigate("") runs, rootPath is still "/" and rawEntries is empty, so it
     * leaves an empty list with no back row. A rootPath or parentLabel set later takes effect on
     * the next navigate.
     */
    public FileListAdapter(boolean isLocal) {
        this.local = isLocal;
        rawEntries = new JSONArray();
        iconByType.put("dir", R.mipmap.fileicon_dir);
        iconByType.put("txt", R.mipmap.fileicon_txt);
        iconByType.put("app", R.mipmap.fileicon_app);
        iconByType.put("oe", R.mipmap.fileicon_app);
        iconByType.put("fragment", R.mipmap.fileicon_fragment);
        iconByType.put("html", R.mipmap.fileicon_html);
        iconByType.put("pkg", R.mipmap.fileicon_package);
        iconByType.put("virus", R.mipmap.fileicon_virus);
        iconByType.put("virus_invisible", R.mipmap.fileicon_virus_hidden);
        iconByType.put("encrypted32", R.mipmap.fileicon_encrypted32);
        iconByType.put("encrypted64", R.mipmap.fileicon_encrypted64);
        iconByType.put("encrypted128", R.mipmap.fileicon_encrypted128);
        iconByType.put("encrypted256", R.mipmap.fileicon_encrypted265);
        iconByType.put("encrypted512", R.mipmap.fileicon_encrypted512);
        iconByType.put("encrypted1024", R.mipmap.fileicon_encrypted1024);
        iconByType.put("encrypted2048", R.mipmap.fileicon_encrypted2048);
        iconByType.put("encrypted4096", R.mipmap.fileicon_encrypted4096);
        iconByType.put("settings", R.mipmap.settings);
        iconByType.put("shop", R.mipmap.icon_cart);
        iconByType.put("software", R.drawable.software);
        iconByType.put("LARGEMINER",R.mipmap.miner);
        iconByType.put("DISRUPTOR",R.mipmap.hardware_disruptor);
        iconByType.put("MINER",R.mipmap.miner);
        iconByType.put("guild", R.mipmap.guild);
        iconByType.put("email", R.mipmap.email);
        iconByType.put("fileman", R.mipmap.fileman);

        iconByType.put("invite", R.mipmap.invite);
        iconByType.put("gateway", R.mipmap.fileicon_gateway);
        iconByType.put("hardware", R.mipmap.fileicon_hardware);
        iconByType.put("battery", R.mipmap.batteries);

        fileActions = new FileDetailsDialog(this);

        currentPath = "/";
        this.navigate("");

    }

    public String getCurrentPath() {
        return this.currentPath;
    }


    /**
     * Returns null for a position that has no row.
     */
    public JSONObject getEntry(int position) {
        return entries.get(position);
    }
    /**
     * Accepts "." or "" to rebuild in place, an absolute path starting with "/", "..", or one
     * child name relative to currentPath. It then rebuilds entries from rawEntries and notifies
     * the list.
     */
    public void navigate(String where) {
        entries.clear();

        // The "" test comes before substring(0,1), so substring is never called on an empty
        // string.
        if (where.equals(".") || where.equals("") || where.substring(0,1).equals("/")) {
            if (!where.equals("") && where.substring(0,1).equals("/")) {
                currentPath = where;
            }
        } else {

            // ".." drops the last segment: "/home/Desktop" becomes "/home", and "/home" becomes
            // "", which the check below turns back into "/".
            if (where.equals("..")) {
                if (!(currentPath.indexOf("/") == -1)) {
                    currentPath = currentPath.substring(0,currentPath.lastIndexOf("/"));
                }
            } else {
                // At the root the path is emptied first, so "home" gives "/home" rather than
                // "//home".
                if (currentPath.equals("/")) {
                    currentPath = "";
                }
                currentPath += "/"+where;
            }
            if (currentPath.equals("")) {
                currentPath = "/";
            }
        }

        // Only lengths are compared. With rootPath "/home/Desktop", ".." from it yields "/home" (5
        // characters, fewer than 13), so currentPath snaps back to the root.
        if (currentPath.length() < rootPath.length()) {
            currentPath = rootPath;
        }
        // pathLength equals the level of the folder's direct children: "/home" splits into ["",
        // "home"], length 2, and "/home/a.txt" has level 3-1 = 2. "/".split("/") yields an empty
        // array, so the root is set to 1 to match "/home" at level 1.
        int pathLength = currentPath.split("/").length;
        if (currentPath.equals("/")) {
            pathLength = 1;
        }

        // The back row is inserted first so it sits at position 0, which getView relies on for the
        // arrow icon. Its "is_dir" of -1 marks it for the click handler.
        JSONObject backButton = new JSONObject();
        if (!currentPath.equals(rootPath)) {
            try {
                backButton.put("p", "..");
                if (parentLabel.equals("")) {
                    backButton.put("n", ".. [" + currentPath + "]");
                } else {
                    backButton.put("n", parentLabel);
                }
                backButton.put("s", 0);
                backButton.put("r", 1);
                backButton.put("is_dir", -1);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            entries.put(entries.size(), backButton);
        }

        // Folder names already listed, so several records inside the same folder produce only one
        // row.
        Map<String,Boolean> listedDirs  = new HashMap<>();

        try {
            // The first pass lists folders only, so they appear before the files.
            for (int i=0;i<rawEntries.length();i++) {
                JSONObject ent = rawEntries.getJSONObject(i);
                String p = ent.getString("p");
                JSONObject access = ent.optJSONObject("a");
                if (access == null) {
                    access = new JSONObject();
                }
                String txtOwner = ent.optString("I");
                int isHidden = access.optInt("h");
                int isHiddenObj = ent.optInt("h");

                // An entry is skipped when its own "h" or its "a" object's "h" is 1, unless its
                // "I" equals UpdateManager.ownIp (the player's own IP).
                boolean isIgnore = (isHidden == 1 || isHiddenObj == 1) && (!txtOwner.equals(UpdateManager.ownIp)  );
                // Depth of the record: "/home/Desktop" splits into three parts, giving level 2.
                int level = p.split("/").length-1;

                if (!isIgnore) {
                    // A directory record lying directly inside currentPath becomes a row itself:
                    // the record object is marked as a folder and named by its last segment.
                    if (p.startsWith(currentPath) && isDirectory(p) && !p.equals(currentPath) && pathLength == level) {
                        if (listedDirs.get(baseName(p)) == null) {
                            ent.put("is_dir", 1);
                            ent.put("n", baseName(p));
                            entries.put(entries.size(), ent);
                            listedDirs.put(baseName(p), true);
                        }
                    } else if (p.startsWith(currentPath)) {
                        String[] splitted = p.split("/");
                        if (pathLength < splitted.length) {
                            // now check if listedDirs has it
                            if (listedDirs.get(splitted[pathLength]) == null && isDirectory(splitted[pathLength])
                                && !splitted[pathLength].equals("")
                                && !splitted[pathLength].equals(baseName(currentPath))
                                ) {
                                // The synthetic folder keeps the deeper record's full path in "p".
                                // A click uses only its "n", so navigation still goes to
                                // currentPath/name.
                                JSONObject folder = new JSONObject();
                                folder.put("p", p);
                                folder.put("n", splitted[pathLength]);
                                folder.put("s", 0);
                                folder.put("r", 1);
                                folder.put("is_dir", 1);
                                entries.put(entries.size(), folder);
                                listedDirs.put(baseName(splitted[pathLength]), true);
                            }
                        }
                    }
                }
            }

            // The second pass adds files, meaning names with an extension, that lie directly in
            // currentPath.
            for (int i=0;i<rawEntries.length();i++) {
                JSONObject ent = rawEntries.getJSONObject(i);
                JSONObject access = ent.optJSONObject("a");
                if (access == null) {
                    access = new JSONObject();
                }
                String txtOwner = ent.optString("I");
                int isHidden = access.optInt("h");
                int isHiddenObj = ent.optInt("h");

                // Same hidden-record rule as in the first pass.
                boolean isIgnore = (isHidden == 1 || isHiddenObj == 1) && (!txtOwner.equals(UpdateManager.ownIp)  );

                String p = ent.getString("p");
                int level = p.split("/").length-1;

                if (! isIgnore) {
                    if (p.startsWith(currentPath) && !isDirectory(p) && pathLength == level) {
                        ent.put("is_dir", 0);
                        ent.put("n", baseName(p));
                        entries.put(entries.size(), ent);
                    }
                }
            }

            // The desktop gets six fixed app rows after the real records. Each row's "y" picks
            // both its icon and the module a tap opens.
            if ( currentPath.equals("/home/Desktop")) {
                JSONObject guildButton = new JSONObject();

                JSONObject shopButton = new JSONObject();

                JSONObject emailButton = new JSONObject();
                JSONObject fileman = new JSONObject();
                JSONObject settings = new JSONObject();
                JSONObject invite = new JSONObject();

                try {
                    guildButton.put("p", "/home/Desktop/guild.app");
                    guildButton.put("o", "/home/Desktop/guild.app");
                    guildButton.put("n", "Guild.app");
                    guildButton.put("y", "guild");
                    guildButton.put("s", 0);
                    guildButton.put("r", 1);
                    guildButton.put("is_dir", 0);
                    guildButton.put("special", "guild");


                    shopButton.put("p", "/home/Desktop/shop.app");
                    shopButton.put("o", "/home/Desktop/shop.app");
                    shopButton.put("n", "Shop.app");
                    shopButton.put("y", "shop");
                    shopButton.put("s", 0);
                    shopButton.put("r", 1);
                    shopButton.put("is_dir", 0);
                    shopButton.put("special", "shop");

                    emailButton.put("p", "/home/Desktop/email.app");
                    emailButton.put("o", "/home/Desktop/email.app");
                    emailButton.put("n", "Email.app");
                    emailButton.put("y", "email");
                    emailButton.put("s", 0);
                    emailButton.put("r", 1);
                    emailButton.put("is_dir", 0);
                    emailButton.put("special", "email");

                    fileman.put("p", "/home/Desktop/fileman.app");
                    fileman.put("o", "/home/Desktop/fileman.app");
                    fileman.put("n", "File Manager.app");
                    fileman.put("y", "fileman");
                    fileman.put("s", 0);
                    fileman.put("r", 1);
                    fileman.put("is_dir", 0);
                    fileman.put("special", "fileman");

                    settings.put("p", "/home/Desktop/settings.app");
                    settings.put("o", "/home/Desktop/settings.app");
                    settings.put("n", "settings.app");
                    settings.put("y", "settings");
                    settings.put("s", 0);
                    settings.put("r", 1);
                    settings.put("is_dir", 0);
                    settings.put("special", "settings");

                    invite.put("p", "/home/Desktop/invite.app");
                    invite.put("o", "/home/Desktop/invite.app");
                    invite.put("n", "invite.app");
                    invite.put("y", "invite");
                    invite.put("s", 0);
                    invite.put("r", 1);
                    invite.put("is_dir", 0);
                    invite.put("special", "invite");


                } catch (Exception e) {
                }
                entries.put(entries.size(), guildButton);


                entries.put(entries.size(), shopButton);
                entries.put(entries.size(), emailButton);
                entries.put(entries.size(), fileman);
                entries.put(entries.size(), settings);
                entries.put(entries.size(), invite);
            }
        } catch (JSONException e) {
            // A record that is not an object or lacks "p" throws and ends the scan; rows added
            // before it stay, and the list is still notified.
            e.printStackTrace();
        }
        this.notifyDataSetChanged();
    }
    /**
     * Reloads in place, since "." keeps currentPath.
     */
    public void loadListing(JSONObject files) {
        this.loadListing(files, ".");
    }
    /**
     * The keys of files are ignored and each value becomes one record. The list is then rebuilt
     * for pwd, which navigate reads like any of its arguments.
     */
    public void loadListing(JSONObject files, String pwd) {
        JSONArray items = new JSONArray();
        Iterator<String> keys = files.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            try {
                items.put(files.get(key));
            } catch (JSONException e) {
            }
        }
        this.rawEntries = items;
        this.navigate(pwd);
        this.notifyDataSetChanged();
    }
    @Override
    public int getCount() {
        return entries.size();
    }

    @Override
    public Object getItem(int position) {
        return getEntry(position);
    }

    @Override
    public long getItemId(int position) {
        return (long)position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parentView) {
        ViewHolder holder = new ViewHolder();
        final String name = getEntry(position).optString("n");
        final Integer size = getEntry(position).optInt("s", 0);
        // A missing "is_dir" reads as 0, meaning a file. Any other value (1 for folders, -1 for
        // the back row) forces the "dir" type for the icon.
        final Integer isDir = getEntry(position).optInt("is_dir");
        String type = getEntry(position).optString("y","");
        if (isDir != 0) {
            type="dir";
        }
        if (convertView==null) {
            LayoutInflater inflater = (LayoutInflater)App.getInstance().getAppContext().getSystemService(App.getInstance().getAppContext().LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(itemLayout, null);
            holder.size = ((TextView)convertView.findViewById(R.id.file_size_txt));
            holder.icon = ((ImageView)convertView.findViewById(R.id.file_icon));
            holder.pasteButton = ((ImageView)convertView.findViewById(R.id.file_list_paste_file));
            holder.name = ((TextView)convertView.findViewById(R.id.file_name));
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder)convertView.getTag();
        }

        holder.name.setText(name);
        // The paste button shows only on row 0, which is the back row whenever currentPath is not
        // rootPath.
        if (holder.pasteButton != null) {
            if (position == 0) {
                holder.pasteButton.setVisibility(View.VISIBLE);
            } else {
                holder.pasteButton.setVisibility(View.GONE);
            }
        }
        // Row 0 below the root is the back row and gets the arrow instead of a type icon.
        if (position==0 && !currentPath.equals(this.rootPath)) {
            holder.icon.setImageResource(R.mipmap.arrow_left);
        } else {
            try {
                // An unmapped type, such as "" for a record without "y", makes get return null.
                // Unboxing that to int throws a NullPointerException, which is caught below to
                // show the unknown-file icon.
                holder.icon.setImageResource(iconByType.get(type));
            } catch(Exception e) {
                holder.icon.setImageResource(R.mipmap.fileicon_unknown);
            }
        }
        if (holder.pasteButton != null) {
            holder.pasteButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    JSONObject data = new JSONObject();
                    try {
                        // The upload targets the folder shown when the button is pressed, not when
                        // the row was bound.
                        data.put("dir",currentPath);
                        if (local) {
                            data.put("source", "self");
                        } else {
                            data.put("source", "remote");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    ApiClient.request("fileman", "uploadFile", data, new JsonValidator() {
                        @Override
                        public boolean validate(JSONObject data) {
                            boolean result = false;
                            String controller = data.optString("controller");
                            // Only a "file" controller reply starts the progress; any other reply
                            // returns false. Its "data" is a JSON string holding "ttd", which
                            // becomes the progress maximum.
                            if (controller.equals("file")) {
                                try {
                                    JSONObject res = new JSONObject(data.getString("data"));
                                    final int ttd = res.optInt("ttd");
                                    final ProgressWindow progressWindow = new ProgressWindow();
                                    progressWindow.setMax(ttd);
                                    progressWindow.show("Transfering: ");




                                    // Created on the thread running this callback, which needs a
                                    // Looper; each run reschedules itself on that handler.
                                    final Handler handler = new Handler();
                                    // advances the progress every 200 ms until the transfer time is reached
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {

                                            int prg = progressWindow.getProgress();
                                                    // The last step resets the bar. With ttd 500 the
                                                    // progress goes 0, 200, 400; then 600 would pass
                                                    // 500, so prg becomes 500, the bar is set to 0 and
                                                    // the loop ends. With ttd 0 it ends on the first
                                                    // run.
                                                    if (prg+200 > ttd) {
                                                        prg = ttd;
                                                        progressWindow.setProgress(0);
                                                    }
                                            if (prg < ttd) {

                                                progressWindow.setProgress(prg + 200);
                                                handler.postDelayed(this, 200);
                                            } else {
                                                // Only a local listing is fetched again through
                                                // showMyFiles and reloaded in the current folder; a
                                                // remote one is left as it is.
                                                if (local) {
                                                    ApiClient.request("user", "showMyFiles", null, new JsonValidator() {
                                                        @Override
                                                        public boolean validate(JSONObject data) {
                                                            JSONObject files = null;
                                                            try {
                                                                JSONObject filesData = new JSONObject(data.optString("data"));
                                                                files = filesData.getJSONObject("files");
                                                                loadListing(files);
                                                            } catch (JSONException e) {
                                                                e.printStackTrace();
                                                            }
                                                            progressWindow.dismiss();
                                                            return false;
                                                        }
                                                    });
                                                }
                                                // The window is closed here in both cases, as well
                                                // as in the showMyFiles callback.
                                                progressWindow.dismiss();
                                            }
                                        }
                                    });


                                } catch (JSONException e) {
                                    Toast.makeText(App.getInstance().getAppContext(), "Failed to transfer file. tell the developer error code FILE_T_1 !", Toast.LENGTH_SHORT).show();
                                }
                                // A "file" reply counts as handled even when its data could not be
                                // parsed.
                                result = true;
                            }
                            return result;
                        }
                    });

                }
            });

            // Sizes show only for files, as the "s" value followed by KB. This check sits in the
            // paste-button branch, so a layout without that button never touches file_size_txt.
            if (isDir == 0) {
                holder.size.setVisibility(View.VISIBLE);
                holder.size.setText(size+"KB");
            } else {
                holder.size.setVisibility(View.GONE);
            }
        }
        // A final copy of type, because type is reassigned above and the listener can only capture
        // a final or effectively final local.
        final String entryType = type;
        convertView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Folder rows navigate by name relative to currentPath, and the back row (-1) goes
                // up.
                if (isDir != 0) {
                    if (isDir == -1) {
                        navigate("..");
                    } else {
                        navigate(name);
                    }
                } else {
                    // App types call commandCenter.prepareScreen and then open their module;
                    // invite only sends an invite. Every other file opens FileDetailsDialog with
                    // the local flag.
                    if (entryType.equals("settings")) {
                        commandCenter.prepareScreen();
                        commandCenter.showSettings();
                    } else if (entryType.equals("software")) {
                        commandCenter.prepareScreen();
                        commandCenter.showSoftware();
                    } else if (entryType.equals("shop")) {
                        commandCenter.prepareScreen();
                        commandCenter.shopModule.show();
                    } else if (entryType.equals("guild")) {
                        commandCenter.prepareScreen();
                        commandCenter.guildModule.show();
                    } else if (entryType.equals("fileman")) {
                        commandCenter.prepareScreen();
                        commandCenter.filesModule.loadFiles();
                    } else if (entryType.equals("email")) {
                        commandCenter.prepareScreen();
                        commandCenter.emailModule.show();
                    } else if (entryType.equals("invite")) {
                        AppUtils.sendInvite();
                    } else {
                        fileActions.showFile(getEntry(position), local);
                    }
                }
            }
        });
        return convertView;

    }
    /**
     * Caches the row views in the tag; pasteButton and size are null when itemLayout lacks those
     * views.
     */
    static class ViewHolder {
        ImageView icon;
        TextView name;
        ImageView pasteButton;
        TextView size;
    }

}
