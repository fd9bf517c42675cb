/*
 * Uses every launcher capability that reports support. isSupported stops at the first one, and
 * setBadge gives the same count to each of them in turn.
 */
package com.zenrivio.capability.badge;

import java.util.Collection;

/**
 * Supported when one launcher capability is; the badge is set on every supported one.
 */
public class DefaultBadgeStrategy implements BadgeStrategy {
    @Override
    public boolean isSupported(Collection<BadgeCapability> capabilities) {
        for (BadgeCapability capability : capabilities) {
            if (capability.isSupported()) {
                return true;
            }
        }
        // An empty collection counts as unsupported.
        return false;
    }

    @Override
    public void setBadge(Collection<BadgeCapability> capabilities, String launcherClass, int count) {
        for (BadgeCapability capability : capabilities) {
            if (capability.isSupported()) {
                capability.setBadge(launcherClass, count);
            }
        }
    }
}
