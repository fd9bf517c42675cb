package com.zenrivio.messaging.google;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * Reads a push's payload: the object itself, and a member that is an object or an object written
 * as a string.
 */
class PushPayloadParser {

    JsonObject getPayload(JsonElement element) {
        return element != null && element.isJsonObject() ? element.getAsJsonObject() : null;
    }

    JsonObject getJsonObject(JsonObject payload, String key) {
        JsonElement member = payload.get(key);
        if (member == null || member.isJsonNull()) {
            return null;
        }
        if (member.isJsonPrimitive()) {
            member = JsonParser.parseString(member.getAsString());
        }
        return member.isJsonObject() ? member.getAsJsonObject() : null;
    }
}
