/*
 * Feeds a ListView with a snapshot of the chat panel's rooms. populate copies the values of the
 * panel's room map into a list and tells the view to redraw. Each row shows roomName in the
 * platform's one-line item layout. A tap on a row asks the chat panel to select that roomId and
 * dismisses the shared ListDialog.
 */
package net.pelvania.hackers.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.pelvania.hackers.chat.ChatRoomManager;
import net.pelvania.hackers.commandCenter;
import net.pelvania.hackers.dialogs.ListDialog;

/**
 * Lists the chat rooms by name. A tap selects the room and closes the list.
 */
public class RoomListAdapter extends BaseAdapter {
    /**
     * Starts empty, so the adapter reports zero rows until populate has run.
     */
    private List<ChatRoomManager.ChatRoom> rooms = new ArrayList<ChatRoomManager.ChatRoom>();

    public void populate() {
        // This is a copy: later changes to the panel's map are not seen until populate is called
        // again, and the row order is the map's iteration order.
        rooms = new ArrayList<ChatRoomManager.ChatRoom>(commandCenter.getInstance().chatPanel.rooms.values());
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return rooms.size();
    }

    @Override
    public Object getItem(int position) {
        return rooms.get(position);
    }

    @Override
    public long getItemId(int i) {
        // The id is simply the row position.
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // The root of simple_list_item_1 is a TextView, which the cast below relies on; a
            // recycled view is reused as it is.
            convertView = LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_1, parent, false);
        }
        final ChatRoomManager.ChatRoom room = rooms.get(position);
        ((TextView) convertView).setText(room.roomName);
        // The listener is set again on every bind, so a recycled row selects the room it shows
        // now, not the room it showed before.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                commandCenter.getInstance().chatPanel.selectRoom(room.roomId);
                ListDialog.getInstance().dismiss();
            }
        });
        return convertView;
    }
}
