package com.renratro.android.pss.report.appusage;

import com.renratro.android.util.date.DateUtil;
import com.renratro.psscore.datacollection.SharedEntity;

import java.util.Date;
import java.util.concurrent.ConcurrentHashMap;

public class AppUsageReport extends SharedEntity {

	private static final long serialVersionUID = -4145036222988407213L;

	public AppUsageReport() {
		AppsUsageStatsByTimeWindow = new ConcurrentHashMap<String, AppUsage>();
	}

	/**
	 * The key is the formatted window start, so inserting the same window twice replaces the
	 * earlier AppUsage.
	 */
	public void InsertAppsUsageStats(Date key, AppUsage appUsage) {
		String dateString = DateUtil.formatDate(key);
		AppsUsageStatsByTimeWindow.put(dateString, appUsage);
	}

	public ConcurrentHashMap<String, AppUsage> AppsUsageStatsByTimeWindow;

	@Override
	public String getListenerUrlPath() {
		return "android-appsusage";
	}

	@Override
	public String getKey() {
		return "applicationsusagereport";
	}
}
