package com.renratro.android.wipe.message;

import android.content.Context;
import android.content.Intent;

import com.renratro.android.common.service.ServerAction;
import com.renratro.android.common.util.MessageHandler;
import com.renratro.android.lock.message.LockMessageListener;

/**
 * Runs the server's wipe command ("wipe", the operation the wipe service acks): locks the device
 * with the lock listener, then starts the wipe service, which wipes and sends the acks.
 */
public class WipeMessageListener implements MessageHandler
{
    private final boolean factoryResetAfterSync;
    private final boolean resetApplication;
    private final LockMessageListener lockListener;

    public WipeMessageListener(boolean factoryResetAfterSync, boolean resetApplication, LockMessageListener lockListener)
    {
        this.factoryResetAfterSync = factoryResetAfterSync;
        this.resetApplication = resetApplication;
        this.lockListener = lockListener;
    }

    @Override
    public boolean handle(ServerAction action, Context context)
    {
        if (!"wipe".equalsIgnoreCase(action.getCommand()))
        {
            return false;
        }
        lockListener.lock(context);
        Intent intent = new Intent().setClassName(context, getWipeServiceName());
        intent.putExtra("com.renratro.android.extra.wipe.factory.after.sync", factoryResetAfterSync);
        intent.putExtra("com.renratro.android.extra.reset.application", resetApplication);
        context.startService(intent);
        return true;
    }

    /** The wipe service this program runs. */
    protected String getWipeServiceName()
    {
        return com.renratro.android.wipe.service.WipeService.class.getName();
    }
}
