/*
 * Loads the ranking from the server into the lv_ranks list. loadRanks shows the loading view and
 * sends a "user"/"ranks" request with no payload. The reply's validator hides the loading view,
 * parses the reply's "data" string as JSON, builds one text row per rank, and sets a new
 * ArrayAdapter on the list.
 */
package net.pelvania.hackers.ui;

import android.app.Activity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

import net.pelvania.hackers.R;
import net.pelvania.hackers.Modules.services.TcpClient;
import net.pelvania.hackers.util.callbacks.JsonValidator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Ranks screen: the server's ranking as "<n>. <user> (<rep> Rep)" rows.
 */
public class RanksScreen {

    private Activity activity;
    private View loadingView;
    private ListView ranksList;

    public RanksScreen(Activity activity) {
        this.activity = activity;
        loadingView = activity.findViewById(R.id.ranks_loading);
        ranksList = (ListView) activity.findViewById(R.id.lv_ranks);
    }

    public void loadRanks() {
        loadingView.setVisibility(View.VISIBLE);
        TcpClient.ApiClient.request("user", "ranks", null, new JsonValidator() {
            @Override
            public boolean validate(JSONObject result) {
                loadingView.setVisibility(View.GONE);
                try {
                    // "data" holds JSON as a string, so it is parsed a second time; a missing key
                    // gives "", which throws a JSONException and leaves the list as it was.
                    JSONArray ranks = new JSONObject(result.optString("data")).getJSONArray("ranks");
                    ArrayList<String> rows = new ArrayList<String>();
                    for (int i = 0; i < ranks.length(); i++) {
                        JSONObject rank = ranks.getJSONObject(i);
                        // The number comes from the array order, not from the reply: the first
                        // entry {"user":"u","rep":"120"} becomes "1. u (120 Rep)".
                        rows.add((i + 1) + ". " + rank.optString("user") + " (" + rank.optString("rep") + " Rep)");
                    }
                    ranksList.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, rows));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return true;
            }
        });
    }
}
