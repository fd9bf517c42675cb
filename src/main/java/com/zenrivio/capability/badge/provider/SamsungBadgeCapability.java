/*
 * Sends badge counts to the launcher as a broadcast, but only when the device manufacturer string
 * is samsung; on any other device setBadge does nothing. Support is decided once in the
 * constructor and kept in a final field.
 */
package com.zenrivio.capability.badge.provider;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.AttributeSet;

import com.zenrivio.android.logging.Logger;
import com.zenrivio.capability.badge.BadgeCapability;

public class SamsungBadgeCapability implements BadgeCapability {
    private final boolean supported;
    private final Context context;

    public SamsungBadgeCapability(Context ctx, AttributeSet attrs) {
        // The application context is kept instead of the context that was passed in.
        this.context = ctx.getApplicationContext();
        // The comparison ignores case, so SAMSUNG and Samsung also match. The value never changes
        // after construction.
        supported = Build.MANUFACTURER.equalsIgnoreCase("samsung");
    }

    /**
     * Identify if the OEM support the capability.
     * @return True means support, false means not.
     */
    @Override
    public boolean isSupported() {
        return supported;
    }

    @Override
    public void setBadge(String launcherClass, int count) {
        if (!isSupported())
            return;

        try {
            String packageName = context.getPackageName();
            Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
            intent.putExtra("badge_count_package_name", packageName);
            intent.putExtra("badge_count_class_name", launcherClass);
            intent.putExtra("badge_count", count);
            // The broadcast carries this app's package, the launcher class exactly as given, and
            // the count. Any failure is logged and dropped, so the caller never sees an error.
            context.sendBroadcast(intent);
        } catch (Exception e) {
            Logger.warn("SamsungBadgeCapability", "setBadge()", e);
        }
    }

    /**
     *  {@inheritDoc}
     */
    @Override
    public String getCapabilityName() {
        return "mfe:badge";
    }
}
