package com.zenrivio.vsm.endprotection;

import android.content.Context;

/**
 * End protection: while enabled, an app with a recorded threat is blocked when it is brought up
 * (the blocked-app screen).
 */
public final class EndProtectionManager {
    private static EndProtectionManager instance;
    private boolean enabled;

    private EndProtectionManager() {
    }

    public static synchronized EndProtectionManager getInstance(Context context) {
        if (instance == null) {
            instance = new EndProtectionManager();
        }
        return instance;
    }

    public synchronized void enable() {
        enabled = true;
    }

    public synchronized void disable() {
        enabled = false;
    }

    public synchronized boolean isEnabled() {
        return enabled;
    }
}
