package com.zenrivio.sdk.vsm.manager;

/**
 * The scan SDK's manager of trusted threats.
 */
public interface VSMTrustedThreatManager {
    /**
     * Told when the list of trusted apps changes.
     */
    interface VSMTrustedChangeObserver {
        void onTrustedAppChange();
    }
}
