package com.zenrivio.utils;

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
}
