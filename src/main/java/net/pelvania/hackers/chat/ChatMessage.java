/*
 * Parses one raw chat JSON object into public fields. A missing fid or "to" gives -1, missing
 * names give UNKNOWN, missing room id and text give empty strings, and missing timestamp and type
 * give 0.
 */
package net.pelvania.hackers.chat;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Simple chat message wrapper for raw chat data
 */
public class ChatMessage
{
    public int fid = 0;
    public String senderName = "";
    public String senderTag = "";
    public int targetId = 0;
    public String roomId = "";
    public String text = "";
    public JSONObject data = new JSONObject();
    public long timestamp = 0;
    public int type = 0;
    public JSONObject raw;

    /**
     * Basic constructor
     * @param r raw message
     */
    public ChatMessage(JSONObject r)
    {
        this.raw = r;
        this.fid = r.optInt("fid", -1);
        this.senderName = r.optString("f", "UNKNOWN");
        this.senderTag = r.optString("fo", "UNKNOWN");
        this.targetId = r.optInt("to", -1);
        this.roomId = r.optString("cid", "");
        this.text = r.optString("msg", "");
        // If "dat" is missing or is not an object, data keeps its empty JSONObject default, so it
        // is never null.
        try {
            this.data = r.getJSONObject("dat");
        }catch(JSONException e)
        {

        }
        this.timestamp = r.optLong("ts");
        this.type = r.optInt("typ", 0);
    }
}
