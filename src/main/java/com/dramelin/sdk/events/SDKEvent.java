package com.dramelin.sdk.events;

import java.util.Map;

/**
 * An event reported by the chat page, with the details it sent.
 */
public class SDKEvent {
    protected Map<String, Object> details;

    public Map<String, Object> getDetails() {
        return details;
    }

    protected String get(String key) {
        Object value = details == null ? null : details.get(key);
        return value == null ? null : String.valueOf(value);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + String.valueOf(details);
    }
}
