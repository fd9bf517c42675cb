package com.elmetor.analytics.framework.broadcast;

/**
 * Sends finished hits.
 */
public interface IBroadcaster {
    void broadcast(ITrackingItem item);
}
