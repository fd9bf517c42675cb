package com.evdedex.mobile.android;

import com.evdedex.mobile.android.service.StateHandler;

/**
 * The chat SDK's entry points that the app and the SDK's screens call.
 */
public final class EvdeDex
{
    private EvdeDex()
    {
    }

    /** Whether a chat is running: in a session, or between its request and its end. */
    public static boolean chatInProgress()
    {
        StateHandler.ChatLifeCycle state = StateHandler.getChatLifecycle();
        return StateHandler.isInActiveChat() || state == StateHandler.ChatLifeCycle.WAITING_AGENT_ACCEPT
                || state == StateHandler.ChatLifeCycle.CHAT_CONNECTION_ESTABLISH || state == StateHandler.ChatLifeCycle.IN_CHAT;
    }

    public static void setChatEnabled()
    {
        StateHandler.setChatDisabledByAPI(false);
    }
}
