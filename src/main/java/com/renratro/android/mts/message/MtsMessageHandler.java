package com.renratro.android.mts.message;

import android.content.Context;

import com.renratro.android.common.service.ServerAction;
import com.renratro.android.common.util.MessageHandler;

/**
 * The message processor's handler of the device-care commands. The code names no command of its
 * own for it, so it takes none: such a command is left to the other handlers.
 */
public class MtsMessageHandler implements MessageHandler
{
    public MtsMessageHandler(Context context)
    {
    }

    @Override
    public boolean handle(ServerAction action, Context context)
    {
        return false;
    }
}
