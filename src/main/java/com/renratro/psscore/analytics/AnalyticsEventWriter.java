package com.renratro.psscore.analytics;

/**
 * Takes each analytics event for sending.
 */
public interface AnalyticsEventWriter
{
    void Write(AnalyticsEventEntity entity);
}
