/*
 * A login-failure event exposing the error text from its error value.
 */
package com.dramelin.sdk.events;

public class LoginFailedEvent extends SDKEvent {
    public String getError() {
        return get("error");
    }
}
