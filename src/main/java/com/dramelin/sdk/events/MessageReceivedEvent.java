/*
 * A received-message event whose text is read from its message value.
 */
package com.dramelin.sdk.events;

public class MessageReceivedEvent extends SDKEvent {
    public String getMessage() {
        return get("message");
    }
}
