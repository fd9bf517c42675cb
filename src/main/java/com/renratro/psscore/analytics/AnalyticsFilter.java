package com.renratro.psscore.analytics;

/**
 * Decides whether an event with the given name goes out.
 */
public interface AnalyticsFilter
{
    boolean accept(String eventName);
}
