package com.dramelin.sdk.objects.messages;

/**
 * A text message sent to the chat.
 */
public class MessagePayload {
    private final String text;

    public MessagePayload(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
