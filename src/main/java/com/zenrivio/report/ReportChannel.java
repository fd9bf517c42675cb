/*
 * Filters reports for one destination and hands what survives to the subclass's onReport. Adapters
 * come from the framework's XML or from addAdapter, and report runs the report through every
 * adapter whose name equals the report's name, in the order they were added, with each adapter's
 * output feeding the next. Reports pass only after start has run and while the stored registration
 * says the EULA is accepted; both are checked on each call.
 */
package com.zenrivio.report;

import android.content.Context;
import android.util.AttributeSet;

import com.zenrivio.android.framework.ItemInflater;

import com.zenrivio.registration.storage.RegistrationStorage;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A destination for reports, created from the framework's XML list. Reports pass the channel's
 * adapters and reach onReport while the channel is enabled.
 */
public abstract class ReportChannel implements ItemInflater.Parent<ReportAdapter> {
    protected final Context mContext;
    /**
     * Iteration works on a snapshot, so an adapter added while report loops does not disturb the
     * loop.
     */
    private final List<ReportAdapter> mAdapters = new CopyOnWriteArrayList<ReportAdapter>();
    /**
     * Volatile so that start on one thread is seen by report on another.
     */
    private volatile boolean mStarted;

    public ReportChannel(Context context, AttributeSet attrs) {
        mContext = context.getApplicationContext();
    }

    public void addAdapter(ReportAdapter adapter) {
        mAdapters.add(adapter);
    }

    /**
     * Report adapters written inside the channel's XML item.
     */
    @Override
    public void addItem(ReportAdapter adapter) {
        addAdapter(adapter);
    }

    public void start() {
        mStarted = true;
        onAvailabilityChanged();
    }

    public boolean isEnabled() {
        return mStarted && isEulaAccepted();
    }

    protected boolean isEulaAccepted() {
        return RegistrationStorage.getInstance(mContext).isEulaAccepted();
    }

    public final void report(Report report) {
        // Checked on each report, so a later change to the EULA setting takes effect without
        // restarting the channel.
        if (!isEnabled()) {
            return;
        }
        Report out = report;
        for (ReportAdapter adapter : mAdapters) {
            if (adapter.getName().equals(out.getName())) {
                out = adapter.apply(out);
                // A null result from any adapter drops the report, and onReport is not called.
                if (null == out) {
                    return;
                }
            }
        }
        onReport(out);
    }

    protected abstract void onReport(Report report);

    protected void onAvailabilityChanged() {
    }
}
