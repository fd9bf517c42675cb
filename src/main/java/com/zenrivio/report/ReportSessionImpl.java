package com.zenrivio.report;

import android.content.Context;

/**
 * ReportSession over the ReportManager's channels.
 */
public class ReportSessionImpl implements ReportSession {
    private final ReportManager mManager;

    public ReportSessionImpl(Context context) {
        mManager = ReportManager.getInstance(context);
    }

    @Override
    public boolean isEnabled() {
        return mManager.isEnabled();
    }

    @Override
    public void send(Report report) {
        // The channels get a locked copy, so later changes by the caller don't reach them.
        Report sent = report.copy();
        sent.setReadOnly();
        mManager.report(sent);
    }
}
