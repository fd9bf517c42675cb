package com.dorrotro.android.client.fidoagentapi;

/**
 * The UAFIntentType values of the FIDO UAF client API's intents.
 */
public enum UAFIntentType {
    DISCOVER, DISCOVER_RESULT, CHECK_POLICY, CHECK_POLICY_RESULT, UAF_OPERATION, UAF_OPERATION_RESULT,
    UAF_OPERATION_COMPLETION_STATUS
}
