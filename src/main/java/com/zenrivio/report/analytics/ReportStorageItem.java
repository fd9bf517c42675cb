/*
 * Binds ContextPrefStorage to the preference store named "report.analytics"; its reads and writes
 * are inherited.
 */
package com.zenrivio.report.analytics;

import android.content.Context;

import com.zenrivio.android.storage.ContextPrefStorage;

/**
 * The "report.analytics" settings (analytics_enabled).
 */
public class ReportStorageItem extends ContextPrefStorage {
    public ReportStorageItem(Context context) {
        super(context, "report.analytics");
    }
}
