/*
 * Lists eight client call kinds as plain enum constants, with no fields or behavior.
 */
package com.lanrinor.sdk.client

enum class ClientCall {
    AUTHENTICATE,
    CONNECT,
    COUNTRY_LIST,
    DATA_USAGE,
    IS_DATA_UNLIMITED,
    REGIONS,
    REQUEST_PLAN_CHANGE,
    USER_INFO
}
