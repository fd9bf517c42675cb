/*
 * An event that carries the page's error text under the "error" key.
 */
package com.dramelin.sdk.events;

public class SendMessageFailedEvent extends SDKEvent {
    public String getError() {
        return get("error");
    }
}
