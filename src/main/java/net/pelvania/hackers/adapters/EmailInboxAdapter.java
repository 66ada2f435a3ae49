/*
 * Shows a JSON array of mail items as a list, one row per object, with a read or new icon, the
 * sender and the subject. setItems replaces the array and refreshes the list, and getView binds
 * each row and attaches two listeners to it. A tap sends a mail "read" request and opens the
 * returned message in EmailReadDialog. A long press asks for confirmation, sends a mail "delete"
 * request and then has MailView reload the inbox.
 */
package net.pelvania.hackers.adapters;

import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import net.pelvania.hackers.App;
import net.pelvania.hackers.Modules.services.TcpClient.ApiClient;
import net.pelvania.hackers.R;
import net.pelvania.hackers.dialogs.EmailReadDialog;
import net.pelvania.hackers.util.AppUtils;
import net.pelvania.hackers.util.DialogUtils;
import net.pelvania.hackers.util.callbacks.JsonValidator;
import net.pelvania.hackers.ui.MailView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EmailInboxAdapter extends BaseAdapter {
    /**
     * Starts empty, so getCount is 0 before the first setItems; getCount also treats a null array
     * as empty.
     */
    private JSONArray items = new JSONArray();
    private void storeItems(JSONArray items) {
        this.items = items;
    }
    /**
     * Returns null instead of throwing when i is out of range or the element at i is not a JSON
     * object.
     */
    public JSONObject getItemAt(int i) {
        JSONObject item = null;
        try {
            item = this.items.getJSONObject(i);
        } catch (JSONException e) {
        }
        return item;
    }
    /**
     * Replaces the whole array and asks the attached list to rebind its rows.
     */
    public void setItems(JSONArray items) {
        this.storeItems(items);
        this.notifyDataSetChanged();
    }


    @Override
    public int getCount() {
        return this.items == null ? 0 : this.items.length();
    }

    @Override
    public Object getItem(int i) {
        return this.getItemAt(i);
    }

    @Override
    public long getItemId(int i) {
        // The id is just the position, so it only stays valid while the current array is shown.
        return (long)i;
    }

    @Override
    public View getView(int pos, View convertView, ViewGroup parentView) {
        ViewHolder holder;
        // This holder is only filled when a row is inflated; for a recycled row it is replaced by
        // the one kept in the view's tag, so findViewById runs once per inflated view.
        holder = new ViewHolder();
        final JSONObject item = getItemAt(pos);
        if (item==null) {
            return null;
        }

        if (convertView==null) {
            LayoutInflater inflater = (LayoutInflater)App.getInstance().getAppContext().getSystemService(App.getInstance().getAppContext().LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.listitem_email_inbox, null);

            holder.icon = ((ImageView)convertView.findViewById(R.id.img_read));
            holder.sender = ((TextView)convertView.findViewById(R.id.mail_from));
            holder.subject = ((TextView)convertView.findViewById(R.id.mail_subject));

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder)convertView.getTag();
        }
        // The keys are the server's short names: "ir" is the read flag, "fr" the sender and "s"
        // the subject. Missing keys give 0 or empty text, so a mail without "ir" shows as new.
        final int isRead = item.optInt("ir");
        final String sender = item.optString("fr");
        final String subject = item.optString("s");
        if (isRead == 1) {
            holder.icon.setImageResource(R.drawable.message_read);
        } else {
            holder.icon.setImageResource(R.drawable.message_new);
        }
        holder.sender.setText(sender);
        holder.subject.setText(subject);

        // Listeners are set on every bind, not only on inflation, because a recycled view must act
        // on the item now at this position, captured here as the final item.
        convertView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {

                final String question = AppUtils.getResourceString(R.string.q_delete_email);
                final String success = AppUtils.getResourceString(R.string.aus_delete_email);
                DialogUtils.showConfirmDialogWithCancel(question,success
                    , new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            JSONObject data = new JSONObject();
                            try {
                                // The mail is addressed by its "id"; a missing id is sent as 0.
                                data.put("id",item.optInt("id"));
                                ApiClient.request("mail", "delete", data, new JsonValidator() {
                                    @Override
                                    public boolean validate(JSONObject data) {
                                        // The inbox is reloaded whatever the response holds, so
                                        // the deleted row goes away through a fresh list rather
                                        // than by removing it here.
                                        MailView.getInstance().loadInbox();
                                        return false;
                                    }
                                });
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    , new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // No button clicked
                        }
                    }
                );
                // The long press is consumed, so no click (which would open the mail) follows on
                // release.
                return true;
            }
        });
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                JSONObject data = new JSONObject();
                try {
                    data.put("id",item.optInt("id"));
                    ApiClient.request("mail", "read", data, new JsonValidator() {
                        @Override
                        public boolean validate(JSONObject response) {
                            boolean result = false;
                            String action = response.optString("action");
                            // Only a response whose "action" is "data" opens the mail. Its "data"
                            // field is a JSON string that is parsed again to reach "msg", and true
                            // is returned only when that worked.
                            if (action.equals("data")) {
                                try {
                                    JSONObject msg = new JSONObject(response.optString("data")).getJSONObject("msg");
                                    EmailReadDialog.getInstance().showEmail(msg);
                                    result = true;
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                            return result;
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        return convertView;

    }
    /**
     * Caches the three row views in the view's tag so rebinding skips the lookups.
     */
    static class ViewHolder {
        ImageView icon;
        TextView sender;
        TextView subject;
    }
}
