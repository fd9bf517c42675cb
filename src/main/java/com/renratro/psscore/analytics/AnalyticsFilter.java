package com.renratro.psscore.analytics;

/**
 * Adds its data (extra data, identities) to each event of the dispatcher it is put on.
 */
public interface AnalyticsFilter
{
    void apply(AnalyticsEventEntity entity);
}
