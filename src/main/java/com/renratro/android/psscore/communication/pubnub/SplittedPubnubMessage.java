package com.renratro.android.psscore.communication.pubnub;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One fragment of a message: its message id, the number of fragments, its own number (from 1)
 * and its part of the JSON text.
 */
public class SplittedPubnubMessage
{
    public String Id;
    public int TotalMessages;
    public int MessageNumber;
    public String Data;

    public SplittedPubnubMessage(String id, int totalMessages, int messageNumber, String data)
    {
        Id = id;
        TotalMessages = totalMessages;
        MessageNumber = messageNumber;
        Data = data;
    }

    public JSONObject toJSONObject() throws JSONException
    {
        return new JSONObject()
                .put("Id", Id)
                .put("TotalMessages", TotalMessages)
                .put("MessageNumber", MessageNumber)
                .put("Data", Data);
    }
}
