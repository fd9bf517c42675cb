/*
 * An event that exposes the session's new status under "status", or null.
 */
package com.dramelin.sdk.events;

public class SessionChangedEvent extends SDKEvent {
    public String getStatus() {
        return get("status");
    }
}
