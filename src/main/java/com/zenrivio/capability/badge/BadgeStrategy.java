package com.zenrivio.capability.badge;

import java.util.Collection;

/**
 * How the badge capability uses the launcher-specific capabilities it holds.
 */
public interface BadgeStrategy {
    boolean isSupported(Collection<BadgeCapability> capabilities);

    void setBadge(Collection<BadgeCapability> capabilities, String launcherClass, int count);
}
