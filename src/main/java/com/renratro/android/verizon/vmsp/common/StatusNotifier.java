package com.renratro.android.verizon.vmsp.common;

import android.content.Context;

import com.renratro.android.app.settings.AppSettings;

/**
 * The setup status notification (-555819298 basic, -623191334 premium): the one shown last is
 * kept, and shown again while the device is not provisioned.
 */
public final class StatusNotifier
{
    private StatusNotifier()
    {
    }

    public static void update(Context context)
    {
        VerizonAppPrefs prefs = (VerizonAppPrefs) AppSettings.getInstance(context);
        int id = prefs.getStatusNotification();
        if (id != 0 && !prefs.isProvisioned())
        {
            NotificationUtil.showNotification(context, id);
        }
    }

    /** How many threats the last scans found that are still on the device. */
    public static int getThreatCount(Context context)
    {
        return com.renratro.android.verizon.vmsp.threat.ThreatUtil.getThreatCount(context);
    }

    /** Shows the setup status notification of that id and keeps it as the one shown. */
    public static void post(Context context, int id)
    {
        ((VerizonAppPrefs) AppSettings.getInstance(context)).setStatusNotification(id);
        NotificationUtil.showNotification(context, id);
    }
}
