/*
 * A logged-in event whose user id is read from the event's userId value.
 */
package com.dramelin.sdk.events;

public class LoggedInEvent extends SDKEvent {
    public String getUserId() {
        return get("userId");
    }
}
