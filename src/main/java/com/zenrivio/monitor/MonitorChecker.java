/*
 * Thin facade over MMSAccessibilityManager and AppMonitorPolicy. Listener registration and
 * enabling go to the accessibility manager, while isEnabled asks whether any monitor policy is
 * available. The singleton keeps the first caller's application context.
 */
package com.zenrivio.monitor;

import android.content.Context;

/**
 * Whether the app can watch the app in front (its monitor policy) and its accessibility service.
 */
public final class MonitorChecker {
    private static volatile MonitorChecker sInstance;
    private final Context mContext;

    private MonitorChecker(Context context) {
        mContext = context.getApplicationContext();
    }

    public static MonitorChecker getInstance(Context context) {
        if (sInstance == null) {
            synchronized (MonitorChecker.class) {
                if (sInstance == null) {
                    sInstance = new MonitorChecker(context);
                }
            }
        }
        return sInstance;
    }

    public void addListener(MMSAccessibilityService.AccessibilityServiceListener listener) {
        MMSAccessibilityManager.getInstance(mContext).registerListener(listener);
    }

    public void removeListener(MMSAccessibilityService.AccessibilityServiceListener listener) {
        MMSAccessibilityManager.getInstance(mContext).unregisterListener(listener);
    }

    public boolean isAccessibilityEnabled() {
        return MMSAccessibilityManager.getInstance(mContext).isAccessibilityEnabled();
    }

    public boolean isEnabled() {
        // True below Lollipop whatever the accessibility state, since the running-task policy is
        // chosen there first.
        return AppMonitorPolicy.getInstance(mContext).getMonitorPolicy() != AppMonitorPolicy.MonitorPolicy.POLICY_UNAVAILABLE;
    }

    /** Registers the listener and opens the accessibility settings when the state differs. */
    public boolean enable(boolean enabled, MMSAccessibilityService.AccessibilityServiceListener listener) {
        MMSAccessibilityManager.getInstance(mContext).enableAccessibility(enabled, listener);
        // Compares right after the call, so it reports whether the requested state already holds.
        // Below Lollipop isEnabled is always true, so asking to disable returns false there.
        return isEnabled() == enabled;
    }
}
