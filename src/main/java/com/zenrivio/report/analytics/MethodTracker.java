package com.zenrivio.report.analytics;

import com.elmetor.analytics.framework.Tracker;
import com.zenrivio.android.logging.Logger;
import com.zenrivio.report.Report;

import java.lang.reflect.Method;
import java.util.Map;

/**
 * Tracks a report through one static Track method named as the report: each String parameter gets
 * the report's field of that name (e.g. Track.screen(report's "screen")); the report's fields
 * become the tracker's data, and the tracker is finished.
 */
public class MethodTracker extends TrackerWrapper {
    private final Method mMethod;

    public MethodTracker(Method method) {
        mMethod = method;
    }

    @Override
    public void track(Report report) {
        Object[] args = new Object[mMethod.getParameterTypes().length];
        for (int i = 0; i < args.length; i++) {
            args[i] = report.getField(mMethod.getName());
        }
        try {
            Tracker tracker = (Tracker) mMethod.invoke(null, args);
            for (Map.Entry<String, String> entry : report.getEntries()) {
                if (null != entry.getKey() && null != entry.getValue()) {
                    tracker.getData().put(entry.getKey(), entry.getValue());
                }
            }
            tracker.finish();
        } catch (Exception e) {
            Logger.warn("MethodTracker", "Report not tracked: " + report.getName(), e);
        }
    }
}
