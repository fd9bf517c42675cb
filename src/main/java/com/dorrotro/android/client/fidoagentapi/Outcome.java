package com.dorrotro.android.client.fidoagentapi;

/**
 * Outcome codes of a request to the FIDO agent, as the agent reports them.
 */
public enum Outcome {
    SUCCESS, FAILURE, CANCELED, NO_MATCH, INCORRECT_ORIGIN, NOT_INSTALLED, NOT_COMPATIBLE, APP_NOT_FOUND,
    UPDATE, TSI_ERROR, WAIT_USER_ACTION, INSECURE_TRANSPORT, PROTOCOL_ERROR, ALREADY_INITIALIZED,
    KEY_DISAPPEARED_PERMANENTLY, ACCESS_DENIED, INVALID_TRANSACTION_CONTENT, USER_NOT_RESPONSIVE,
    INSUFFICIENT_AUTHENTICATOR_RESOURCES, USER_LOCKOUT, USER_NOT_ENROLLED, FALLBACK, SYSTEM_CANCELED;

    /** Maps an error code of the FIDO UAF client API to its outcome; an unknown code is a failure. */
    public static Outcome fromUafErrorCode(short errorCode) {
        switch (errorCode) {
            case 0x00: return SUCCESS;
            case 0x01: return WAIT_USER_ACTION;
            case 0x02: return INSECURE_TRANSPORT;
            case 0x03: return CANCELED;
            case 0x04: return NOT_COMPATIBLE;
            case 0x05: return NO_MATCH;
            case 0x06: return PROTOCOL_ERROR;
            case 0x07: return INCORRECT_ORIGIN;
            case 0x09: return KEY_DISAPPEARED_PERMANENTLY;
            case 0x0c: return ACCESS_DENIED;
            case 0x0d: return INVALID_TRANSACTION_CONTENT;
            case 0x0e: return USER_NOT_RESPONSIVE;
            case 0x0f: return INSUFFICIENT_AUTHENTICATOR_RESOURCES;
            case 0x10: return USER_LOCKOUT;
            case 0x11: return USER_NOT_ENROLLED;
            case 0x12: return SYSTEM_CANCELED;
            default: return FAILURE;
        }
    }
}
