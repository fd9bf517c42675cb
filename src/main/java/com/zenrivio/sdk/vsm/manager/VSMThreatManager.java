package com.zenrivio.sdk.vsm.manager;

import com.zenrivio.sdk.vsm.threat.common.VSMActionType;

/**
 * The scan SDK's threat manager.
 */
public interface VSMThreatManager {
    /**
     * Told when an action on a threat has finished.
     */
    interface VSMActionResultListener {
        void onActionFinished(VSMActionType actionType, boolean success);
    }
}
