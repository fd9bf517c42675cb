package com.renratro.android.lock.control;

import android.content.Context;
import android.content.Intent;

import com.renratro.android.app.settings.AppCatalogPrefs;
import com.renratro.android.app.settings.AppSettings;
import com.renratro.android.app.util.ActionCounter;
import com.renratro.android.common.receiver.DeviceManagerSettingsReceiver;
import com.renratro.android.common.util.ServerActionUtil;
import com.renratro.android.lock.service.LockService;
import com.renratro.android.util.exception.AckQueueException;
import com.renratro.android.util.locator.ServiceLocator;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

/**
 * Starts and ends the device lock (device state bit 1, the lock service) and tells the server.
 */
public final class LockActivator
{
    private static final Logger logger = LoggerFactory.getLogger(LockActivator.class);

    private LockActivator()
    {
    }

    /** Locks the device: the locked bit is set and the lock service keeps the lock screen up. */
    public static void startLock(Context context)
    {
        AppSettings.getInstance(context).setActionFlag(1);
        context.startService(new Intent(context, LockService.class));
    }

    /** The native lock ended: its bit is cleared and the lock service stops. */
    public static void stopLock(Context context)
    {
        AppSettings.getInstance(context).clearActionFlag(0x1000);
        LockService.notifyMonitor();
        context.stopService(new Intent(context, LockService.class));
    }

    /** Sends the lock command's ack (status, the lock state as its message). */
    public static void sendAck(Context context, String status, String state, String errorCode)
    {
        try
        {
            ServerActionUtil.sendAck(context, "lock", status, state, errorCode);
        }
        catch (AckQueueException e)
        {
            logger.error("Failed to queue lock ack", e);
        }
    }

    /** Turns the component (a receiver) back on. */
    public static void enableReceiver(Context context, Class<?> receiver)
    {
        if (receiver != null)
        {
            ActionCounter.enableComponent(context, receiver.getName());
        }
    }

    /** The device administrator receiver waited for the unlock: it is turned on. */
    public static void activate(Context context)
    {
        enableReceiver(context, ServiceLocator.getInstance().resolveOrDefault(DeviceManagerSettingsReceiver.class, null));
    }

    /** Closes the notification panel (pulled down over the lock screen). */
    public static void collapsePanel(Context context)
    {
        context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
    }

    /**
     * The secure lock ended on the device: the lock bits are cleared, the unlock is the recent
     * event, the admin receiver comes back, the server is told (by the exchange, and by the ack
     * when an account holds the device).
     */
    public static void finishUnlock(Context context, Class<?> deviceManagerReceiver, Class<?> propertyExchangeService,
            AppSettings settings, String unlockedEvent, boolean hasAccount)
    {
        settings.clearActionFlag(1);
        settings.clearActionFlag(0x1000);
        LockService.setLockMode(3);
        LockService.setLockState("lock=off");
        AppCatalogPrefs.getInstance(context).addRecentEvent(unlockedEvent);
        enableReceiver(context, deviceManagerReceiver);
        if (propertyExchangeService != null)
        {
            context.startService(new Intent(context, propertyExchangeService));
        }
        if (hasAccount)
        {
            sendAck(context, ServerActionUtil.getStatusName(LockService.getLockMode()), LockService.getLockState(), "");
        }
        LockService.notifyMonitor();
    }

    /**
     * Puts a requested lock in force through the device administrator (the admin receiver's
     * class): the screen locks, the device state turns from lock pending to locked (natively
     * when secure). False when the administrator is not active.
     */
    public static boolean activate(Context context, Class<?> admin, AppSettings settings, boolean secure)
    {
        android.app.admin.DevicePolicyManager policy = (android.app.admin.DevicePolicyManager) context
                .getSystemService(Context.DEVICE_POLICY_SERVICE);
        if (admin == null || policy == null || !policy.isAdminActive(new android.content.ComponentName(context, admin)))
        {
            return false;
        }
        policy.lockNow();
        settings.setActionFlag(secure ? 1 | 0x1000 : 1);
        settings.clearActionFlag(2);
        return true;
    }
}
