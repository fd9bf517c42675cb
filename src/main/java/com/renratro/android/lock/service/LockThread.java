package com.renratro.android.lock.service;

import android.content.Intent;

import com.renratro.android.app.settings.AppSettings;
import com.renratro.android.app.util.ActionCounter;
import com.renratro.android.common.util.ServerActionUtil;

/**
 * Keeps the lock screen in front while the device is locked: shows it, then waits until a lock
 * screen leaves the front (or is unlocked) and checks again. Ends, and stops the service, once the
 * device is unlocked.
 */
final class LockThread extends Thread
{
    private final LockService service;

    LockThread(LockService service, Intent intent)
    {
        super("LockThread");
        this.service = service;
    }

    @Override
    public void run()
    {
        AppSettings settings = AppSettings.getInstance(service.getApplicationContext());
        LockService.setLockMode(-1);
        boolean acked = false;
        while (true)
        {
            int mode = LockService.getLockMode();
            if (mode == 3)
            {
                // unlocked on the lock screen
                settings.clearActionFlag(1);
                break;
            }
            if (mode == 0)
            {
                service.sendLockAck("FAILED", LockService.getLockState(), "L105");
                break;
            }
            if (!ActionCounter.isLockActive(settings.getDeviceState()))
            {
                break;
            }
            if (mode != 1 && service.shouldShowLock())
            {
                service.handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        service.startActivity(service.lockIntent);
                    }
                });
                if (!acked)
                {
                    service.sendLockAck(ServerActionUtil.getStatusName(1), "lock=on", "");
                    acked = true;
                }
            }
            LockService.waitOnMonitor();
        }
        service.stopSelf();
    }
}
