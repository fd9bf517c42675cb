/*
 * A sent-message event exposing the message text and its message id.
 */
package com.dramelin.sdk.events;

public class MessageSentEvent extends SDKEvent {
    public String getMessage() {
        return get("message");
    }

    public String getMessageId() {
        return get("messageId");
    }
}
