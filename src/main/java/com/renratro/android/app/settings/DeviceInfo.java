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

    public static DeviceInfo get(Context context)
    {
        return new DeviceInfo(context);
    }

    /** Wrong device passwords are counted (and the password replaced after the maximum). */
    public boolean isPasswordTrackingEnabled()
    {
        return prefs.getBoolean("password_tracking_enabled", false);
    }

    public int getWrongPasswordCount()
    {
        return prefs.getInt("wrong_password_count", 0);
    }

    public void setWrongPasswordCount(int count)
    {
        prefs.edit().putInt("wrong_password_count", count).apply();
    }

    public int getMaxWrongPasswordCount()
    {
        return prefs.getInt("max_wrong_password_count", 5);
    }

    /** The push sender id of the support data service. */
    public String getPssSenderId()
    {
        return prefs.getString("pss_sender_id", null);
    }
    /** A remote lock the server enforces is on. */
    public boolean isRemoteLockActive()
    {
        return prefs.getBoolean("remote_lock_active", false);
    }

    /** The lock screen is showing. */
    public boolean isLockScreenShown()
    {
        return prefs.getBoolean("lock_screen_shown", false);
    }

    /** How long the remote alarm rings unless stopped, as the server set it. */
    public long getAlarmDurationMillis()
    {
        return prefs.getLong("alarm_duration_millis", 60000L);
    }
}
