package com.zenrivio.capability.badge;

import com.zenrivio.capability.Capability;

/**
 * Shows a count on the app's launcher icon.
 */
public interface BadgeCapability extends Capability {
    void setBadge(String launcherClass, int count);

    default void release() {
    }
}
