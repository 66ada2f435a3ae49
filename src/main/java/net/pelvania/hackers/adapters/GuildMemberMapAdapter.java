package net.pelvania.hackers.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.pelvania.hackers.App;
import net.pelvania.hackers.R;
import net.pelvania.hackers.dialogs.GuildMemberInfoDialog;
import net.pelvania.hackers.ui.GuildPanel;
import net.pelvania.hackers.util.AppUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Guild member list backed by a JSON object whose values are member objects. Clicking a row opens
 * member info.
 */
public class GuildMemberMapAdapter extends BaseAdapter {
    private Map<Integer, JSONObject> members = new HashMap<>();
    public int layoutRes = R.layout.guild_members_item;
    public GuildMemberInfoDialog memberClickHandler = new GuildMemberInfoDialog();

    public JSONObject getMember(int index) {
        return members.get(index);
    }
    /**
     * Re-indexes members as 0..n-1 in key iteration order, and values that are not objects get no
     * index. For {"x":{..},"y":3,"z":{..}} the indexes are 0 for x and 1 for z.
     */
    public void setMembers(JSONObject newMembers)
    {
        members.clear();
        for (Iterator<String> iter = newMembers.keys(); iter.hasNext();) {
            String key = iter.next();
            try {
                JSONObject member = newMembers.getJSONObject(key);
                members.put(members.size(), member);
            } catch (JSONException e) {
            }
        }
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return members.size();
    }

    @Override
    public Object getItem(int position) {
        return getMember(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder = new ViewHolder();
        final String user = getMember(position).optString("user");
        if (convertView == null) {
            LayoutInflater inflator = (LayoutInflater) App.getInstance().getAppContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflator.inflate(layoutRes, null);

            holder.userView = (TextView) convertView.findViewById(R.id.user);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.userView.setText(user);

        final int MINIMUM_REPUTATION_LIMIT = GuildPanel.bandwidthPerMember - GuildPanel.bandwidthPerMember/5;
        final int nowTime = (int) AppUtils.nowSeconds();

        // The listener is reset on each bind, so a recycled view always shows the member at its
        // current position.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                memberClickHandler.showMember(getMember(position));
            }
        });

        return convertView;
    }

    static class ViewHolder {
        TextView userView;
    }
}
