package com.evdedex.mobile.android.service.chat;

import android.app.Activity;

import com.evdedex.mobile.android.service.LPMobileDelegateAPI;
import com.evdedex.mobile.android.service.LPMobileDelegateBase;

/**
 * Holds the one chat service of the app and the app's chat delegate.
 */
public final class ChatServiceFactory
{
    private static final ChatServiceFactory instance = new ChatServiceFactory();
    private ChatService chatService;
    private LPMobileDelegateAPI delegateAPI = new LPMobileDelegateBase();

    private ChatServiceFactory()
    {
    }

    public static ChatServiceFactory getInstance()
    {
        return instance;
    }

    /** The chat service, made on first use with the given activity. */
    public synchronized ChatService getChatService(Activity activity)
    {
        if (chatService == null)
        {
            chatService = new ChatService(activity);
        }
        return chatService;
    }

    public LPMobileDelegateAPI getDelegateAPI()
    {
        return delegateAPI;
    }

}
