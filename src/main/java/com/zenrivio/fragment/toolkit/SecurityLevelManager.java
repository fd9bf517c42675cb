package com.zenrivio.fragment.toolkit;

/**
 * The device's security levels as the cards show them.
 */
public final class SecurityLevelManager {

    private SecurityLevelManager() {
    }

    public enum SecurityLevel {
        unknown, secure, dangerous
    }
}
