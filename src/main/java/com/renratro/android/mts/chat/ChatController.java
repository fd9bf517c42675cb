package com.renratro.android.mts.chat;

/**
 * The support chat.
 */
public final class ChatController
{
    private ChatController()
    {
    }

    /** Told when the chat page asks to close the chat. */
    public interface ChatDelegate
    {
        void onCloseChat();
    }
}
