/*
 * Sends one QueuedEvent to the events endpoint as a single POST, tagged with the event type this
 * dispatcher was built with and with the app and device keys.
 */
package com.renratro.android.security.event;

import android.content.Context;

import com.renratro.android.util.rest.RestClient;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Sends the events of one type to the account server with the app's and the device's keys.
 */
public class EventDispatcher implements java.io.Serializable
{
    private final String eventType;

    public EventDispatcher(String eventType)
    {
        this.eventType = eventType;
    }

    public String getEventType()
    {
        return eventType;
    }

    public void dispatch(QueuedEvent event, String appKey, String deviceKey, Context context) throws Exception
    {
        JSONArray events = new JSONArray();
        for (String text : event.getPayload())
        {
            // Each payload string is parsed back into a JSON object; one that is not valid JSON
            // text throws here, before anything is posted.
            events.put(new JSONObject(text));
        }
        RestClient.getInstance(context).post("/core/api/v1/events", new JSONObject().put("appKey", appKey)
                .put("deviceKey", deviceKey).put("type", eventType).put("events", events));
    }
}
