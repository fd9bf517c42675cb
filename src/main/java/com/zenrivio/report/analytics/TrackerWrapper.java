package com.zenrivio.report.analytics;

import com.zenrivio.report.Report;

/**
 * Passes a report on to an analytics tracker.
 */
public abstract class TrackerWrapper {
    public abstract void track(Report report);
}
