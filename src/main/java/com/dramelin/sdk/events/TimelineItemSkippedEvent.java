/*
 * An event that names the skipped timeline item under "itemId", or null.
 */
package com.dramelin.sdk.events;

public class TimelineItemSkippedEvent extends SDKEvent {
    public String getItemId() {
        return get("itemId");
    }
}
