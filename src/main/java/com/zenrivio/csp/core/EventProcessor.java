/*
 * Sends a system event to the CSP service: builds a JSON body of the event's enum name, the
 * broadcast action when an intent is given, and each extra, then passes it as the processEvent
 * method through client.call.
 */
package com.zenrivio.csp.core;

import android.content.Intent;
import android.os.Bundle;

import com.zenrivio.csp.common.api.CSPConnection;
import com.zenrivio.csp.core.event.EventResult;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Passes a system event (and the action of the broadcast that raised it) to the CSP service.
 */
public enum EventProcessor {
    INSTANCE;

    public EventResult processEvent(CSPConnection client, EventType type, Intent intent, Bundle extras)
            throws JSONException {
        JSONObject body = new JSONObject().put("event", type.name());
        if (intent != null) {
            body.put("action", intent.getAction());
        }
        if (extras != null) {
            // An extra keyed event or action overwrites that entry, since extras are put last;
            // String.valueOf stores a null extra as "null".
            for (String key : extras.keySet()) {
                body.put(key, String.valueOf(extras.get(key)));
            }
        }
        return client.call(CspCore.API, "processEvent", body.toString(), new EventResult());
    }
}
