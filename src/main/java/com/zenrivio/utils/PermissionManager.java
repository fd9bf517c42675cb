package com.zenrivio.utils;

import com.zenrivio.monitor.AppMonitorService;
import android.provider.Settings;
import android.content.Intent;
import android.content.Context;
import android.content.SharedPreferences;

/**
 * The runtime permissions the app's features still miss, and the reminder that asks the user for
 * them.
 */
public class PermissionManager {
    private final Context mContext;
    private final SharedPreferences mPrefs;

    public PermissionManager(Context context) {
        mContext = context.getApplicationContext();
        mPrefs = mContext.getSharedPreferences("permission.reminder", Context.MODE_PRIVATE);
    }

    /** Some permission that a feature needs is not granted. */
    public boolean hasMissingPermissions() {
        return PermissionUtils.getDeniedPermissions(mContext).length > 0;
    }

    /** Forgets the reminder's state (when it was last shown or put off). */
    public void resetReminder() {
        mPrefs.edit().clear().apply();
    }

    public void setReminderEnabled(boolean enabled) {
        mPrefs.edit().putBoolean("reminder_enabled", enabled).apply();
    }
    /** The app may read the phone state (READ_PHONE_STATE is granted). */
    public boolean isPhonePermissionGranted() {
        return PermissionUtils.hasPhoneStatePermission(mContext);
    }

    /** The phone permission is still to be asked for at run time. */
    public boolean canRequestPhonePermission() {
        return PermissionUtils.isRuntimePermissionSupported() && !isPhonePermissionGranted();
    }

    /** The app has no usage access yet. */
    public boolean isUsageStatsMissing() {
        return !PermissionUtils.hasUsageAccess(mContext);
    }

    /** Opens the system's usage access settings; the callback hears the grant. */
    public void requestUsageStatsPermission(AppMonitorService.PermissionGrantCallback callback) {
        AppMonitorService.getInstance(mContext).addPermissionGrantCallback(callback);
        mContext.startActivity(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /** The reminder is on and the user has not put it off. */
    public boolean shouldShowReminder() {
        return mPrefs.getBoolean("reminder_enabled", true) && mPrefs.getLong("postponed_at", 0) == 0;
    }

    /** The user put the reminder off: it waits from now. */
    public void postponeReminder() {
        mPrefs.edit().putLong("postponed_at", System.currentTimeMillis()).apply();
    }
}
