package com.renratro.android.verizon.vmsp.receiver;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.renratro.android.verizon.vmsp.service.ApplicationProtectScanService;

/** The scheduled privacy scan's alarm and the end of the scan it starts, as tests drive them. */
public final class PrivacyScanAlarm
{
    private PrivacyScanAlarm()
    {
    }

    /** Sends the alarm and returns the privacy scan service start it made. */
    public static Intent send(Application app)
    {
        app.sendBroadcast(new Intent("com.renratro.android.alarm.scheduled.privacyscan").setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; )
        {
            if (i.getComponent() != null && ApplicationProtectScanService.class.getName().equals(i.getComponent().getClassName()))
            {
                return i;
            }
        }
        throw new AssertionError("no privacy scan service start");
    }

    /** Runs the loopers until the scan's end asks the service to stop; that request, or null after a minute. */
    public static Intent awaitStop(Application app) throws InterruptedException
    {
        Intent stop = null;
        long end = System.currentTimeMillis() + 60000;
        while (stop == null && System.currentTimeMillis() < end)
        {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            shadowOf(com.zenrivio.android.concurrent.BackgroundExecutor.getHandler().getLooper()).idle();
            for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; )
            {
                if (i.getBooleanExtra("com.renratro.android.verizon.vmsp.stop.privacyservice", false))
                {
                    stop = i;
                }
            }
        }
        return stop;
    }
}
