package com.renratro.android.common.util;

import android.content.Context;

import com.renratro.android.common.service.ServerAction;

/**
 * The message processor's handler of general commands. The code names no command of its own for
 * it, so it takes none: such a command is left to the other handlers.
 */
public class UtilMessageHandler implements MessageHandler
{
    @Override
    public boolean handle(ServerAction action, Context context)
    {
        return false;
    }
}
