/*
 * Runs off the main thread. It first checks that the given device administrator is active. It then
 * queues a "wipe" ack, COMPLETE or FAILED with code W105, and starts the ack service. Only after
 * that, when allowed and not told otherwise, does it erase the device through wipeData. The result
 * is whether the administrator was active.
 */
package com.renratro.android.wipe.action;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.renratro.android.common.util.ServerActionUtil;
import com.renratro.android.util.exception.AckQueueException;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

/**
 * The factory reset that follows a wipe after its sync: the wipe ack is queued for the ack
 * service first, then the device administrator erases the device (with the SD card if asked).
 * Without an active administrator the wipe fails and is acked so.
 */
public class FactoryWipe extends AsyncTask<Boolean, Void, Boolean>
{
    private static final Logger logger = LoggerFactory.getLogger(FactoryWipe.class);
    private final Context context;
    private final Class<?> adminReceiver;
    private final Class<?> ackService;
    private final String message;
    private final boolean wipeExternalStorage;

    public FactoryWipe(Context context, Class<?> adminReceiver, Class<?> ackService, String message, boolean wipeExternalStorage)
    {
        this.context = context.getApplicationContext();
        this.adminReceiver = adminReceiver;
        this.ackService = ackService;
        this.message = message;
        this.wipeExternalStorage = wipeExternalStorage;
    }

    @Override
    protected Boolean doInBackground(Boolean... factoryReset)
    {
        DevicePolicyManager policy = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        // A null receiver class means there is no admin component, so allowed is false and the
        // device is never erased.
        ComponentName admin = adminReceiver == null ? null : new ComponentName(context, adminReceiver);
        boolean allowed = policy != null && admin != null && policy.isAdminActive(admin);
        try
        {
            // The ack is queued and its service started before wipeData, because the reset that
            // follows erases this app's data.
            ServerActionUtil.queueAck(context, "wipe", allowed ? "COMPLETE" : "FAILED",
                    message != null ? message : "factory reset", allowed ? null : "W105");
            if (ackService != null)
            {
                context.startService(new Intent(context, ackService));
            }
        }
        catch (AckQueueException e)
        {
            // A failed queue is only logged, and the wipe still goes ahead.
            logger.error("Failed to queue ack", e);
        }
        // With no argument or true the device is reset. execute(false) sends the ack but skips the
        // reset, yet still returns true.
        if (allowed && (factoryReset.length == 0 || factoryReset[0]))
        {
            // Flag 0 erases only the device data. WIPE_EXTERNAL_STORAGE erases the external
            // storage as well.
            policy.wipeData(wipeExternalStorage ? DevicePolicyManager.WIPE_EXTERNAL_STORAGE : 0);
        }
        return allowed;
    }
}
