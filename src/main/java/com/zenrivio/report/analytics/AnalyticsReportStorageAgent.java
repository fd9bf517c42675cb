package com.zenrivio.report.analytics;

import android.content.Context;
import android.util.AttributeSet;

import com.zenrivio.android.storage.StorageAgent;
import com.zenrivio.android.storage.StorageItem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * StorageAgent for reports that are collected via the Analytics API.
 */
public class AnalyticsReportStorageAgent implements StorageAgent {

	/**
	 * Constructor for the StorageAgent.
	 * 
	 * @param context
	 *            The Android context
	 * @param attrs
	 *            The XML attributes
	 */
	public AnalyticsReportStorageAgent(Context context, AttributeSet attrs) {
		// Holds no state; the context and attributes are not used.
		super();

	}

	/**
	 * Obtains a collection of {@link StorageItem}s.
	 */
	@Override
	public Collection getStorageItems(Context context) {
		// Raw Collection to match the interface; the elements are StorageItems.
		return createReports(context);
	}

	public List<StorageItem> createReports(Context context) {
		// Always a single ReportStorageItem built for the given context, hence capacity 1.
		List<StorageItem> reports = new ArrayList<StorageItem>(1);
		StorageItem item = new ReportStorageItem(context);
		reports.add(item);

		return reports;
	}
}
