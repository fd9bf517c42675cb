package com.elmetor.analytics.framework.session;

import com.elmetor.analytics.framework.utility.Utility;

/**
 * A session named by a random GUID, started at the given time.
 */
public class GUIDSession implements ISession {
    private final String sessionId = Utility.generateGuid();
    private final long startTime;

    public GUIDSession(long startTime) {
        this.startTime = startTime;
    }

    @Override
    public String getSessionId() {
        return sessionId;
    }

    @Override
    public long getHitSessionStartTime() {
        return startTime;
    }
}
