package com.zenrivio.capability.badge.provider;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.AttributeSet;

import com.zenrivio.android.logging.Logger;
import com.zenrivio.capability.badge.BadgeCapability;

/**
 * Badge capability implementation for HTC family
 * 
 */
public class HtcBadgeCapability implements BadgeCapability {
    private final boolean supported;
    private final Context context;

    /**
     * Constructor
     * @param ctx The context object 
     * @param attrs The attributes
     */
    public HtcBadgeCapability(Context ctx, AttributeSet attrs) {
        // The application context is kept so this object doesn't hold on to the Context it was
        // built with.
        this.context = ctx.getApplicationContext();
        // Support is fixed at construction: true only if this package holds the HTC
        // shortcut-update permission.
        supported = (this.context.getPackageManager().checkPermission(
                "com.htc.launcher.permission.UPDATE_SHORTCUT",
                this.context.getPackageName()) == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Identify if the OEM support the capability.
     * @return True means support, false means not.
     */
    @Override
    public boolean isSupported() {
        return supported;
    }

    /**
     * Set the badge count on the OEM default home launcher.
     * @param launcherClass The launcher activity class.
     * @param count The badge count.
     */
    @Override
    public void setBadge(String launcherClass, int count) {
        // Unsupported devices get no broadcast at all.
        if (!isSupported())
            return;

        try {
            Intent intent = new Intent("com.htc.launcher.action.SET_NOTIFICATION");
            // The component is this package plus launcherClass, in short flattened form.
            intent.putExtra("com.htc.launcher.extra.COMPONENT", new ComponentName(context,
                    launcherClass).flattenToShortString());
            intent.putExtra("com.htc.launcher.extra.COUNT", count);
            context.sendBroadcast(intent);
        } catch (Exception e) {
            Logger.warn("HtcBadgeCapability", "setBadge()", e);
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
