package net.pelvania.hackers.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import net.pelvania.hackers.App;
import net.pelvania.hackers.R;
import net.pelvania.hackers.dialogs.GuildRequestInfoDialog;
import net.pelvania.hackers.ui.GuildPanel;
import net.pelvania.hackers.util.AppUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Guild request list backed by a JSON array. Names are coloured by the "rep" and "ll" values, and
 * clicking a row opens the request.
 */
public class GuildMemberArrayAdapter extends BaseAdapter {
    private JSONArray members = new JSONArray();
    public int layoutRes = R.layout.guild_members_item;
    public GuildRequestInfoDialog memberClickHandler = new GuildRequestInfoDialog();

    /**
     * Never returns null. A bad index or a non-object entry gives an empty object, whose fields
     * then read as "" or 0.
     */
    public JSONObject getMember(int index) {
        JSONObject member;
        try {
            member = members.getJSONObject(index);
        } catch (JSONException e) {
            member = new JSONObject();
        }
        return member;
    }
    public void setMembers(JSONArray newMembers)
    {
        members = newMembers;
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return members.length();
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

        // Integer division makes the limit bandwidthPerMember minus one fifth of it, rounded down.
        // For example, 100 gives 80 and 7 gives 6.
        final int MINIMUM_REPUTATION_LIMIT = GuildPanel.bandwidthPerMember - GuildPanel.bandwidthPerMember/5;
        final int nowTime = (int) AppUtils.nowSeconds();
        // Both conditions must hold for the normal colour. For example, at nowTime 1,000,000 "ll"
        // must be at least 827,200. Any other case gets the warning colour.
        if (getMember(position).optInt("rep") >= MINIMUM_REPUTATION_LIMIT && getMember(position).optInt("ll") >= nowTime-172800) {
            holder.userView.setTextColor(AppUtils.getColor(R.color.colorValueText));
        } else {
            holder.userView.setTextColor(AppUtils.getColor(R.color.colorTextWarning));
        }

        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                memberClickHandler.showRequest(getMember(position));
            }
        });

        return convertView;
    }

    static class ViewHolder {
        TextView userView;
    }
}
