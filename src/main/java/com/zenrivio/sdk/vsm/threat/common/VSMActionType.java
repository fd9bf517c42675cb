package com.zenrivio.sdk.vsm.threat.common;

/**
 * Actions the scan SDK takes on a threat.
 */
public enum VSMActionType {
    DELETE, TRUST, QUARANTINE, RESTORE
}
