package com.renratro.android.common.util;

import android.content.Context;

import com.renratro.android.app.settings.AppSettings;

/**
 * What this device's agent may do with the server.
 */
public final class AgentUtil
{
    private AgentUtil()
    {
    }

    /** Messages to the server go only once the setup is complete or under way. */
    public static boolean canSendMessages(Context context)
    {
        AppSettings settings = AppSettings.getInstance(context);
        return settings.isSetupComplete() || settings.isSetupPending();
    }

    /** The device runs in emergency (lost) mode: natively locked, device state bit 0x1000. */
    public static boolean isEmergencyModeRunning(Context context)
    {
        return com.renratro.android.app.util.ActionCounter.isLostMode(AppSettings.getInstance(context).getDeviceState());
    }

    /** The server command left unfinished on the device (the pending wipe command); null when none. */
    public static String getLastAction(Context context)
    {
        return DeviceUtil.getWipeCommand(context);
    }

    /** Asks the server for the device's status: its action queue is polled. */
    public static void requestStatus(Context context)
    {
        com.renratro.android.app.util.ActionCounter.pollActionQueue(context);
    }

    /** An unregistered device pings the server once a day (the daily session alarm). */
    public static void scheduleDailyPing(Context context)
    {
        SessionUtil.scheduleAlarm(context);
    }
}
