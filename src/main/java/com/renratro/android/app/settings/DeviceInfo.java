package com.renratro.android.app.settings;

import android.content.Context;
import android.content.SharedPreferences;

import com.renratro.android.common.application.BaseApplication;

/**
 * Device-side settings that the server sends (support data sender id, lock settings).
 */
public class DeviceInfo
{
    private final SharedPreferences prefs;

    public DeviceInfo()
    {
        this(BaseApplication.getInstance());
    }

    private DeviceInfo(Context context)
    {
        prefs = context.getApplicationContext().getSharedPreferences("device_info", Context.MODE_PRIVATE);
    }

    /** The push sender id of the support data service. */
    public String getPssSenderId()
    {
        return prefs.getString("pss_sender_id", null);
    }
}
