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

    /** The lock uses the system's secure (password) lock screen. */
    public boolean isSecureLockEnabled()
    {
        return prefs.getBoolean("secure_lock_enabled", false);
    }

    public boolean isRandomLockEnabled()
    {
        return prefs.getBoolean("random_lock_enabled", false);
    }

    /** This app is the device's default home screen. */
    public boolean isHomeApp(Context context)
    {
        android.content.Intent home = new android.content.Intent(android.content.Intent.ACTION_MAIN).addCategory(android.content.Intent.CATEGORY_HOME);
        android.content.pm.ResolveInfo info = context.getPackageManager().resolveActivity(home, android.content.pm.PackageManager.MATCH_DEFAULT_ONLY);
        return info != null && info.activityInfo != null && context.getPackageName().equals(info.activityInfo.packageName);
    }

    /** How often the lock checks the screen in front (ms). */
    public long getCheckInterval()
    {
        return prefs.getLong("check_interval", 1000L);
    }

    public long getGraceTime()
    {
        return prefs.getLong("grace_time", 0L);
    }

    /** The activities (a pattern) the lock never covers; by default none. */
    public String getIgnoreClasses()
    {
        return prefs.getString("ignore_classes", "^$");
    }

    /** What the server is told of the device password (5: changed while locked). */
    public void setPasswordState(int state)
    {
        prefs.edit().putInt("password_state", state).apply();
    }

    /** The unlock attempts left; the lock type's count when none was used. */
    public int getRemainingAttempts(int attempts)
    {
        return prefs.getInt("remaining_attempts", attempts);
    }

    public void setRemainingAttempts(int attempts)
    {
        prefs.edit().putInt("remaining_attempts", attempts).apply();
    }

    /** The user's own system settings, kept while the lock turns them off (-1: none kept). */
    public int getMultiWindowSetting()
    {
        return prefs.getInt("multi_window_setting", -1);
    }

    public void setMultiWindowSetting(int value)
    {
        prefs.edit().putInt("multi_window_setting", value).apply();
    }

    public int getAirButtonSetting()
    {
        return prefs.getInt("air_button_setting", -1);
    }

    public void setAirButtonSetting(int value)
    {
        prefs.edit().putInt("air_button_setting", value).apply();
    }

    public int getPenDetachmentSetting()
    {
        return prefs.getInt("pen_detachment_setting", -1);
    }

    public void setPenDetachmentSetting(int value)
    {
        prefs.edit().putInt("pen_detachment_setting", value).apply();
    }

    /** The device administrator is to be activated once the device is unlocked. */
    public boolean isActivationPending()
    {
        return prefs.getBoolean("activation_pending", false);
    }

    public void setActivationPending(boolean pending)
    {
        prefs.edit().putBoolean("activation_pending", pending).apply();
    }

    /** The lock message screen only turns the screen on (devices that cannot show over the keyguard). */
    public boolean useTurnScreenOnOnly()
    {
        return prefs.getBoolean("turn_screen_on_only", false);
    }

    /** After a reboot the secure lock asks for the password before it ends. */
    public boolean isAskOnBoot()
    {
        return prefs.getBoolean("ask_on_boot", false);
    }

    /** The lock keeps its state through the sync service (else through the helper service). */
    public boolean shouldLoadSyncService()
    {
        return prefs.getBoolean("load_sync_service", true);
    }

    /** How often the lock's alarm re-checks a locked device (ms). */
    public long getAlarmInterval()
    {
        return prefs.getLong("alarm_interval", 60000L);
    }

    public String getAccountName()
    {
        return prefs.getString("account_name", "");
    }

    /** The password the lock screen takes, as the server set it. */
    public String getPassword()
    {
        return prefs.getString("password", null);
    }

    /** The device's hardware id (the system's Android id); null when unknown. */
    public String getHardwareId()
    {
        return android.provider.Settings.Secure.getString(BaseApplication.getInstance().getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID);
    }
}
