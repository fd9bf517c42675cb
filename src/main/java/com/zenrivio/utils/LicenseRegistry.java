/*
 * Holds one process-wide list of licence-aware parts, created lazily on the first getInstance
 * call.
 */
package com.zenrivio.utils;

import android.content.Context;

import java.util.concurrent.CopyOnWriteArrayList;

/** The parts that follow the licence, registered once each. */
public final class LicenseRegistry {
    private static LicenseRegistry instance;
    private final CopyOnWriteArrayList<LicenseAware> members = new CopyOnWriteArrayList<LicenseAware>();

    public static synchronized LicenseRegistry getInstance(Context context) {
        if (instance == null) {
            instance = new LicenseRegistry();
        }
        return instance;
    }

    public void register(LicenseAware member) {
        // addIfAbsent keeps a single entry for a part already present by equals.
        members.addIfAbsent(member);
    }

}
