package com.elmetor.analytics.framework.session;

/**
 * The analytics session that a hit belongs to.
 */
public interface ISession {
    String getSessionId();

    long getHitSessionStartTime();
}
