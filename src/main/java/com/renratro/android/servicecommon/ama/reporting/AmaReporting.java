package com.renratro.android.servicecommon.ama.reporting;

import android.content.Context;

import com.renratro.android.util.util.DeviceIdHelper;

/**
 * Who the program reports as: the device's id.
 */
public class AmaReporting
{
    private final Context context;

    public AmaReporting(Context context)
    {
        this.context = context.getApplicationContext();
    }

    public String getDeviceId()
    {
        return new DeviceIdHelper(context).getDeviceId();
    }
}
