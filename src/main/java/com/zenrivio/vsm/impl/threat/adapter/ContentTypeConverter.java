package com.zenrivio.vsm.impl.threat.adapter;

import com.zenrivio.dsf.common.ActionType;
import com.zenrivio.sdk.vsm.threat.common.VSMActionType;

/**
 * Converts the engine's type strings to the scan SDK's types.
 */
final class ContentTypeConverter {
    private ContentTypeConverter() {
    }

    /**
     * The SDK action of an engine action type string ("delete", "trust", "quarantine",
     * "restore"), or null for any other.
     */
    static VSMActionType toActionType(String actionType) {
        if (ActionType.Delete.getTypeString().equals(actionType)) {
            return VSMActionType.DELETE;
        } else if (ActionType.Trust.getTypeString().equals(actionType)) {
            return VSMActionType.TRUST;
        } else if (ActionType.Quarantine.getTypeString().equals(actionType)) {
            return VSMActionType.QUARANTINE;
        } else if (ActionType.Restore.getTypeString().equals(actionType)) {
            return VSMActionType.RESTORE;
        }
        return null;
    }
}
