package com.zenrivio.report;

import android.content.Context;
import android.util.AttributeSet;

import com.zenrivio.android.framework.ItemInflater;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds the report channels that the framework registers and hands each report to them.
 */
public class ReportManager implements ItemInflater.Parent<Object> {
    private static ReportManager sInstance;

    private final Context mContext;
    private final List<ReportChannel> mChannels = new CopyOnWriteArrayList<ReportChannel>();

    private ReportManager(Context context) {
        mContext = context;
    }

    /**
     * The framework's XML item: report channels written inside it are registered.
     */
    public ReportManager(Context context, AttributeSet attrs) {
        this(context.getApplicationContext());
    }

    @Override
    public void addItem(Object item) {
        if (item instanceof ReportChannel) {
            getInstance(mContext).register((ReportChannel) item);
        }
    }

    public static synchronized ReportManager getInstance(Context context) {
        if (null == sInstance || sInstance.mContext != context.getApplicationContext()) {
            sInstance = new ReportManager(context.getApplicationContext());
        }
        return sInstance;
    }

    /**
     * Adds and starts a channel.
     */
    public void register(ReportChannel channel) {
        if (!mChannels.contains(channel)) {
            mChannels.add(channel);
            channel.start();
        }
    }

    public void unregister(ReportChannel channel) {
        mChannels.remove(channel);
    }

    public List<ReportChannel> getChannels() {
        return mChannels;
    }

    public boolean isEnabled() {
        for (ReportChannel channel : mChannels) {
            if (channel.isEnabled()) {
                return true;
            }
        }
        return false;
    }

    public void report(Report report) {
        for (ReportChannel channel : mChannels) {
            channel.report(report);
        }
    }

    /**
     * Tells every channel that the conditions for reporting (EULA, settings) may have changed.
     */
    public void notifyAvailabilityChanged() {
        for (ReportChannel channel : mChannels) {
            channel.onAvailabilityChanged();
        }
    }
}
