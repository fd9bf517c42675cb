package com.zenrivio.vsm.sdk;

import app.manager.TrustedAppsStore;

/**
 * The screens' view of the trusted apps, over the trusted-apps store of the virus scan managers.
 */
public final class TrustedThreatManager {
    private final TrustedAppsStore store;

    TrustedThreatManager(TrustedAppsStore store) {
        this.store = store;
    }

    /** Forgets every trusted app. */
    public void clear() {
        store.clearData();
    }
}
