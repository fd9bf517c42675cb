package com.renratro.android.lock.message;

import android.content.Context;

import com.renratro.android.common.service.ServerAction;
import com.renratro.android.common.util.MessageHandler;

/**
 * Runs the server's lock command ("lock", the operation the lock service acks): starts the lock
 * service, which locks the device and sends the ack.
 */
public class LockMessageListener implements MessageHandler
{
    @Override
    public boolean handle(ServerAction action, Context context)
    {
        if (!"lock".equalsIgnoreCase(action.getCommand()))
        {
            return false;
        }
        lock(context);
        return true;
    }

    /** Locks the device (the wipe locks it first as well). */
    public void lock(Context context)
    {
        com.renratro.android.lock.control.LockActivator.startLock(context);
    }
}
