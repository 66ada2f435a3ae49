/*
 * Keeps a set of chat rooms keyed by room id and routes incoming chat messages to them by type
 * bits; each room owns an inflated tab layout inside the chat container. handleMessage is the
 * entry point: it creates or removes rooms, appends single messages or replaces a room's whole
 * log, and each change to a log ends in ChatRoom.renderMessages rebuilding that room's text.
 * selectRoom hides every room and then shows one, which records its id in activeRoomId.
 * appendMessage reads activeRoomId to decide whether to update the last-message preview on
 * commandCenter. A room must be bound to its views through addRoom before it can render, show,
 * hide or scroll.
 */
package net.pelvania.hackers.chat;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.method.ScrollingMovementMethod;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.pelvania.hackers.App;
import net.pelvania.hackers.Modules.PelvaniaOverrides.PelvaniaTextView;
import net.pelvania.hackers.Modules.services.TcpClient.ApiClient;
import net.pelvania.hackers.R;
import net.pelvania.hackers.adapters.RoomListAdapter;
import net.pelvania.hackers.commandCenter;
import net.pelvania.hackers.dialogs.ListDialog;
import net.pelvania.hackers.dialogs.UserInfoDialog;
import net.pelvania.hackers.util.AppUtils;
import net.pelvania.hackers.util.UpdateManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Chat with multiple rooms
 */
public class ChatRoomManager
{
    /**
     * Map of rooms by id
     */
    public Map<String, ChatRoom> rooms = new ConcurrentHashMap<>();
    /**
     * Id of the currently shown room
     */
    public String activeRoomId = "";
    /**
     * Starts as GLOBAL and is replaced by the id of any room bound with the country icon.
     */
    public String defaultRoomId = "GLOBAL";
    /**
     * True only while addRoom runs; it is set at the start of that method and cleared at its end.
     */
    private boolean addingRoom = false;

    /**
     * Remove all rooms
     */
    public void clearRooms()
    {
        // Removing entries from a ConcurrentHashMap while iterating over it is allowed, because
        // its iterators never throw on concurrent changes.
        for(Map.Entry<String, ChatRoom> entry : rooms.entrySet()) {
            ChatRoom r = entry.getValue();
            // Each room's layout is detached from the current activity's chat_container before its
            // map entry is dropped.
            if(r != null)
            {
                ((LinearLayout)App.getInstance().getCurrentActivity().findViewById(R.id.chat_container)).removeView(r.layout);
            }
            rooms.remove(r.roomId);
        }
    }

    /**
     * @param roomId Select room by id
     */
    public void selectRoom(String roomId)
    {
        if(rooms != null) {
            try {
                // An unknown id leaves the shown room and activeRoomId unchanged.
                ChatRoom room = rooms.get(roomId);
                if (room != null) {
                    for (Map.Entry<String, ChatRoom> entry : rooms.entrySet()) {
                        // Every room, the target included, is hidden first, so only the target
                        // ends up visible.
                        entry.getValue().hideRoom();
                    }
                    room.showRoom();
                    activeRoomId = room.roomId;
                    // showRoom already schedules a scroll after 300 ms, and this posts the scroll
                    // task again to run after 1000 ms.
                    room.scheduleScroll(1000);
                }
            }catch(Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Dispatches a chat message by its type flags
     * @param msg message to handle
     */
    public void handleMessage(ChatMessage msg)
    {
        // the message type is a bit mask
        if((4 | msg.type) == msg.type)
        {
            // Each bit is tested on its own, so one type can trigger several actions in the order
            // add, remove, append. For example, type 5 (bits 4 and 1) first creates the room from
            // msg.data and then appends the message.
            addRoom(msg.data);
        }
        if((2 | msg.type) == msg.type)
        {
            removeRoom(msg.data);
        }
        // Bits 1 and 8 both lead to appendMessage, which later uses bit 1 to add a sender prefix
        // and bit 8 to show the announcement icon.
        if(((1 | msg.type) == msg.type) || ((8 | msg.type) == msg.type))
        {
            appendMessage(msg);
        }
        // Unlike the other checks, this is an exact match, so type 32 replaces the log and type 33
        // does not.
        if((32) == msg.type)
        {
            setRoomMessages(msg.data);
        }
    }

    /**
     * Process new messages log
     * @param dat raw message data
     */
    public void setRoomMessages(JSONObject dat)
    {
        JSONArray messages = new JSONArray();
        try {
            // If "msgs" is missing, the empty array created above is kept, so the room is cleared
            // rather than left with its old log.
            messages = dat.getJSONArray("msgs");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Logs for room ids that are not in the map are dropped.
        ChatRoom room = rooms.get(dat.optString("cid"));
        if(room != null)
        {
            room.messages = messages;
            room.renderMessages();
        }

    }

    /**
     * Appends a message to its room and updates the last message preview
     * @param msg message to process
     */
    public void appendMessage(ChatMessage msg)
    {
        try {
            ChatRoom room = rooms.get(msg.roomId);
            if (room != null) {
                // The raw JSON is added to the room's log, and the whole log is rendered again,
                // not just the new line.
                room.messages.put(msg.raw);
                room.renderMessages();

                // The preview changes only for non-empty text, and only when the message belongs
                // to a room other than the active one or the preview is blank.
                if (!msg.text.equals("") && (room.roomId != activeRoomId || commandCenter.chatLastText.getText().toString().equals(""))) {
                    // Bit 1 messages get the sender name as a prefix. Other types clear the
                    // preview, so it shows only the message text.
                    if ((1 | msg.type) == msg.type) {
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                            commandCenter.chatLastText.setText(Html.fromHtml(msg.senderName, Html.FROM_HTML_MODE_LEGACY));
                        } else {
                            commandCenter.chatLastText.setText(Html.fromHtml(msg.senderName));
                        }
                        // Adds the ": " separator unless the rendered sender name already ends
                        // with it, so "admin" becomes "admin: " and "admin: " stays as it is.
                        if (!commandCenter.chatLastText.getText().toString().endsWith(": "))
                            commandCenter.chatLastText.append(": ");
                    } else {
                        commandCenter.chatLastText.setText("");
                    }
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                        commandCenter.chatLastText.append(Html.fromHtml(msg.text, Html.FROM_HTML_MODE_LEGACY));
                    } else {
                        commandCenter.chatLastText.append(Html.fromHtml(msg.text));
                    }

                    // Picks the preview image from the room's icon. An icon not matched here
                    // leaves whatever image was shown before.
                    if (room.icon.equals("globe")) {
                        commandCenter.chatLastImage.setImageResource(R.drawable.globe);
                    }
                    if (room.icon.equals("speaker")) {
                        commandCenter.chatLastImage.setImageResource(R.mipmap.announcement);
                    }
                    if (room.icon.equals("guild")) {
                        commandCenter.chatLastImage.setImageResource(R.mipmap.guild);
                    }
                    if (room.icon.equals("staff")) {
                        commandCenter.chatLastImage.setImageResource(R.mipmap.staff);
                    }
                    if (room.icon.equals("country")) {
                        commandCenter.chatLastImage.setImageResource(R.mipmap.country);
                    }
                    if (room.icon.equals("help")) {
                        commandCenter.chatLastImage.setImageResource(R.mipmap.question);
                    }
                    // Tags the preview with the id of the room the message came from.
                    commandCenter.chatLastText.setTag(room.roomId);
                    // This check runs after the room icon is set, so bit 8 messages always show
                    // the announcement image.
                    if ((8 | msg.type) == msg.type) {
                        commandCenter.chatLastImage.setImageResource(R.mipmap.announcement);
                    }
                }
            }
        }catch(Exception e)
        {

        }
    }

    /**
     * Remove the room by provided data
     * @param dat raw message with room id in it
     */
    public void removeRoom(JSONObject dat)
    {
        // Ids that are not in the map are ignored.
        ChatRoom room = rooms.get(dat.optString("cid"));
        if(room != null)
        {
            // The map entry is removed first, and then the layout is detached from the current
            // activity's chat_container.
            rooms.remove(room.roomId);
            ((LinearLayout)App.getInstance().getCurrentActivity().findViewById(R.id.chat_container)).removeView(room.layout);
        }
    }

    /**
     * Add the room by provided data
     * @param dat Raw message with room data in
     */
    public void addRoom(JSONObject dat)
    {
        addingRoom = true;
        // A room whose id is already present is left untouched, so repeated add messages do not
        // create duplicate tabs.
        ChatRoom room = rooms.get(dat.optString("cid"));
        if(room == null)
        {
            LinearLayout container;
            container = (LinearLayout)commandCenter.chatContainer;
            LinearLayout l= new LinearLayout(App.getInstance().getCurrentActivity());
            l.setBackgroundColor(0xFF00FFFF);
            l.setOrientation(LinearLayout.HORIZONTAL);
            l.setWeightSum(6);
            l.setVisibility(View.GONE);
            // Inflates a fresh chat_tab layout and adds it to commandCenter.chatContainer, filling
            // the parent. This inflated layout becomes the room's root.
            LinearLayout v = (LinearLayout) ((LayoutInflater) commandCenter.getInstance().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.chat_tab, null);
            container.addView(v);
            v.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            room = new ChatRoom(dat);
            // The room is registered before bindViews runs. It is hidden afterwards, so a new room
            // does not appear over the active one.
            rooms.put(room.roomId, room);
            room.bindViews(v);
            room.hideRoom();
        }
        addingRoom = false;
    }

    /**
     * Represents a chat room
     */
    public class ChatRoom
    {
        public String roomId = "";
        public String roomName = "";
        public String icon = "";
        public JSONObject members = new JSONObject();
        public JSONArray messages = new JSONArray();
        /**
         * The constructor replaces these defaults, and each flag falls back to true when its key
         * is absent, closable included.
         */
        public boolean readOnly = true;
        public boolean temporary = true;
        public boolean moderated = true;
        public boolean closable = false;
        /**
         * Created without a looper argument, so it posts to the looper of the thread that builds
         * the room. It carries the delayed scroll and render follow-ups.
         */
        private Handler handler;
        private Runnable scrollTask;
        /**
         * Root of the inflated tab; bindViews sets it, and it is null before then.
         */
        private LinearLayout layout;
        public ChatViews views;

        /**
         * Basic constructor
         * @param r Raw data JSON object
         */
        public ChatRoom(JSONObject r)
        {
            handler = new Handler();
            // Missing keys fall back to GLOBAL, UNKNOWN and cr_global. The value cr_global matches
            // none of the icon names bindViews checks, so the menu button keeps its layout image.
            this.roomId = r.optString("cid", "GLOBAL");
            this.roomName = r.optString("name", "UNKNOWN");
            this.icon = r.optString("icon", "cr_global");
            try {
                // When members or msgs is missing, the empty defaults from the field initializers
                // are kept.
                this.members = r.getJSONObject("members");
            }catch(JSONException e)
            {

            }
            try {
                this.messages = r.getJSONArray("msgs");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            this.readOnly = r.optBoolean("readonly", true);
            this.temporary = r.optBoolean("tmp", true);
            this.moderated = r.optBoolean("mod", true);
            this.closable = r.optBoolean("cl", true);
            scrollTask = new Runnable() {
                @Override
                public void run() {
                    // Does nothing while chatView.autoScroll is false.
                    boolean scrollstatus = views.chatView.autoScroll;
                    // Errors are ignored, such as getLayout returning null before the view has
                    // been laid out.
                    try {
                        if (scrollstatus) {
                            // The offset is the top of the line after the last one minus the view
                            // height, which is how far the content exceeds the view. With 1200 px
                            // of text in an 800 px view it is 400, which puts the last line at the
                            // bottom edge. Content shorter than the view scrolls to the top.
                            int offset = views.chatView.getLayout().getLineTop(views.chatView.getLineCount()) - views.chatView.getHeight();
                            if (offset > 0) {
                                views.chatView.scrollTo(0, offset);
                                views.chatView.autoScroll = true;
                            } else {
                                views.chatView.scrollTo(0, 0);
                                views.chatView.autoScroll = true;
                            }
                        }
                    }catch(Exception e)
                    {

                    }
                }
            };
        }

        /**
         * parse messages data and render it to a chat
         */
        public void renderMessages()
        {
            // Old messages are trimmed only while auto-scroll is on.
            boolean scrollstatus = views.chatView.autoScroll;
            JSONArray filtered;
            if(scrollstatus)
            {
                int lines = AppUtils.getIntPrefOrZero("chat_lines", App.getInstance().getCurrentActivity());
                // The chat_lines preference gives a message count. Values under 10, including the
                // zero returned when it is unset, become 100.
                if(lines < 10)
                {
                    lines = 100;
                }
                if(messages.length() >= lines)
                {
                    filtered = new JSONArray();
                    // Keeps only the newest entries: with 150 messages and lines set to 100,
                    // startIdx is 50 and indices 50 to 149 are copied. The trimmed array replaces
                    // messages, so the dropped entries are gone for later renders too.
                    int startIdx = messages.length() - lines;
                    for(int i = startIdx; i < messages.length(); i++) {
                        try {
                            filtered.put(messages.get(i));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    messages = filtered;
                }
            }
            Spannable span;
            SpannableStringBuilder builder = new SpannableStringBuilder();
            try {
                // An empty log leaves the previous text in chatView untouched.
                if (messages.length() > 0) {

                    for (int i = 0; i < messages.length(); i++) {
                        JSONObject msg = messages.getJSONObject(i);
                        final ChatMessage chatMessage = new ChatMessage(msg);
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                            span = new SpannableString(Html.fromHtml(chatMessage.senderName, Html.FROM_HTML_MODE_LEGACY));
                        } else {
                            span = new SpannableString(Html.fromHtml(chatMessage.senderName));
                        }
                        // Tapping a sender name opens the user info dialog for that sender's tag
                        // in this room. The empty updateDrawState keeps the name's HTML styling
                        // instead of applying link styling.
                        ClickableSpan clickableSpan = new ClickableSpan() {
                            @Override
                            public void onClick(View widget) {
                                UserInfoDialog.getInstance().show(chatMessage.senderTag, roomId);
                            }

                            @Override
                            public void updateDrawState(TextPaint ds) {
                                // Don't update the text style
                            }
                        };
                        SpannableString text;
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                            text = new SpannableString(Html.fromHtml(chatMessage.text, Html.FROM_HTML_MODE_LEGACY));
                        } else {
                            text = new SpannableString(Html.fromHtml(chatMessage.text));
                        }
                        // Only bit 1 messages with a sender name longer than one character get the
                        // clickable name prefix. Every message's text follows on its own line.
                        if (span.length() > 1 && ((1 | chatMessage.type) == chatMessage.type)) {
                            span.setSpan(clickableSpan, 0, span.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                            builder.append(span);
                        }
                        builder.append(text);
                        builder.append("\n");

                    }
                    // The auto-scroll state is read before setText and written back 50 ms later,
                    // right before scrollTask runs, so the scroll decision uses the state from
                    // before the text was replaced.
                    final Boolean atBottom = views.chatView.autoScroll;
                    views.chatView.setText(builder, TextView.BufferType.SPANNABLE);
                    // LinkMovementMethod is what makes the clickable sender spans respond to taps.
                    views.chatView.setMovementMethod(LinkMovementMethod.getInstance());
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            views.chatView.autoScroll = atBottom;
                            scrollTask.run();
                        }
                    }, 50);
                    views.announcementView.setMovementMethod(LinkMovementMethod.getInstance());

                }
            }catch(Exception e)
            {
                e.printStackTrace();
            }

        }

        /**
         * Run a scroll runnable on room
         * @param delay Provide delay before this action to execute
         */
        public void scheduleScroll(int delay)
        {
            // Each call posts one more run, and earlier pending runs are not cancelled.
            handler.postDelayed(scrollTask, delay);
        }

        /**
         * Bind views to the room
         * @param viewGroup bind root
         */
        public void bindViews(LinearLayout viewGroup)
        {
           // This method must run before renderMessages, showRoom or hideRoom, because they all
           // use layout or views.
           layout = viewGroup;
            views = new ChatViews();
            views.chatView = (PelvaniaTextView) layout.findViewById(R.id.cr_chatroom);
            views.menuButton = (ImageView) layout.findViewById(R.id.cr_menu);
            views.nameView = (TextView) layout.findViewById(R.id.cr_name);
            views.announcementView = (TextView) layout.findViewById(R.id.annouoncement);
            views.inputView = (EditText) layout.findViewById(R.id.cr_chattext);
            views.sendButton = (Button) layout.findViewById(R.id.cr_send);
            views.nameView.setText(this.roomName);
            views.inputView.setImeActionLabel(AppUtils.getResourceString(R.string.btn_send), KeyEvent.KEYCODE_ENTER);
            // Any editor action, whatever its actionId, sends through the send button's click
            // handler.
            views.inputView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    views.sendButton.callOnClick();
                    return true;
                }
            });
            views.sendButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    commandCenter.inputMethodManager.hideSoftInputFromWindow(views.sendButton.getWindowToken(), 0);
                    JSONObject data = new JSONObject();

                    try {
                        String msg = String.valueOf(views.inputView.getText().toString());
                        // Newlines are stripped. Input that is empty afterwards sends nothing and
                        // leaves the field as it is.
                        msg = msg.replace("\n", "");
                        if (!msg.isEmpty()) {
                            data.put("txt", msg);
                            data.put("cid", roomId);
                            views.inputView.setText("");
                            // The field is cleared before the request, which carries the text as
                            // txt and the room id as cid.
                            ApiClient.request("user", "chatv2", data);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
            views.menuButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Opens the shared list dialog, filled with a freshly populated room list
                    // adapter.
                    RoomListAdapter adapter = new RoomListAdapter();
                    adapter.populate();
                    ListDialog dialog = ListDialog.getInstance();
                    ListDialog.listView.setAdapter(adapter);
                    dialog.show();
                }
            });
            // New rooms start with auto-scroll on. chatView scrolls through
            // ScrollingMovementMethod until the first render replaces it with LinkMovementMethod.
            views.chatView.autoScroll = true;
            views.inputView.setMovementMethod(LinkMovementMethod.getInstance());
            views.chatView.setMovementMethod(new ScrollingMovementMethod());
            // The room icon picks the menu button image. Icons not matched here keep the image
            // from the layout.
            if(this.icon.equals("globe"))
            {
                this.views.menuButton.setImageResource(R.drawable.globe);
            }
            if(this.icon.equals("speaker"))
            {
                this.views.menuButton.setImageResource(R.mipmap.announcement);
            }
            if(this.icon.equals("guild"))
            {
                this.views.menuButton.setImageResource(R.mipmap.guild);
            }
            if(this.icon.equals("staff"))
            {
                this.views.menuButton.setImageResource(R.mipmap.staff);
            }
            if(this.icon.equals("help"))
            {
                this.views.menuButton.setImageResource(R.mipmap.question);
            }
            if(this.icon.equals("vip"))
            {
                this.views.menuButton.setImageResource(R.mipmap.vip);
            }
            if(this.icon.equals("country"))
            {
                this.views.menuButton.setImageResource(R.mipmap.country);
                // A country room also becomes the default room on commandCenter's chatPanel. If
                // several such rooms are bound, the last one wins.
                commandCenter.getInstance().chatPanel.defaultRoomId = this.roomId;
            }
        }

        /**
         * Hide the room onscreen
         */
        public void hideRoom()
        {
            layout.setVisibility(View.GONE);
        }

        /**
         * Show the room onscreen
         */
        public void showRoom() {
            try {
                // This sets the outer manager's activeRoomId, so showing a room makes it active
                // even when showRoom is called outside selectRoom.
                activeRoomId = roomId;
                layout.setVisibility(View.VISIBLE);
                // Read-only rooms hide both the input field and the send button.
                if(readOnly)
                {
                    views.sendButton.setVisibility(View.GONE);
                    views.inputView.setVisibility(View.GONE);
                }else{
                    views.sendButton.setVisibility(View.VISIBLE);
                    views.inputView.setVisibility(View.VISIBLE);
                }
                // Showing a room always turns auto-scroll back on, so the scroll 300 ms later
                // moves to the newest text.
                views.chatView.autoScroll = true;
                views.inputView.requestFocus();
                // The shared UpdateManager.announcement is rendered as HTML in every room that is
                // shown. An empty announcement hides the banner.
                if(UpdateManager.announcement.equals(""))
                {
                    views.announcementView.setVisibility(View.GONE);
                }else{
                    views.announcementView.setVisibility(View.VISIBLE);
                    SpannableStringBuilder builder = new SpannableStringBuilder();
                    builder.append(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N ? new SpannableString(Html.fromHtml(UpdateManager.announcement, Html.FROM_HTML_MODE_LEGACY)) : new SpannableString(Html.fromHtml(UpdateManager.announcement)));
                    views.announcementView.setText(builder, TextView.BufferType.SPANNABLE);
                }
                scheduleScroll(300);
            }catch(Exception e)
            {

            }
        }
    }

    /**
     * represents views binded to the chat room
     */
    public class ChatViews
    {
        /**
         * bindViews fills these from the chat_tab layout ids; they are null until then.
         */
        public PelvaniaTextView chatView;
        public ImageView menuButton;
        public TextView nameView;
        public TextView announcementView;
        public EditText inputView;
        public Button sendButton;
    }
}
