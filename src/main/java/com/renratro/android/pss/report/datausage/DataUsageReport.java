/*
 * Deprecated shared entity under the key datausage, sent to android-datausage, holding device-wide
 * total and mobile byte counts, a boot time and per-package entries.
 */
package com.renratro.android.pss.report.datausage;

import com.renratro.psscore.datacollection.SharedEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * No longer used
 *
 */
@Deprecated
public class DataUsageReport extends SharedEntity {

	private static final long serialVersionUID = -4899067624777544500L;

	public long TotalBytesReceived;

	public long TotalBytesTransmitted;

	public long MobileBytesReceived;

	public long MobileBytesTransmitted;

	public long LastDeviceBootTime;

	/**
	 * Starts as an empty list so that AddUsageData can append without a null check.
	 */
	public List<DataUsage> AppsUsageData = new ArrayList<DataUsage>();

	@Override
	public String getListenerUrlPath() {
		return "android-datausage";
	}

	@Override
	public String getKey() {
		return "datausage";
	}

	/**
	 * Wraps the three values in a new DataUsage and appends it; calling it twice for the same
	 * package adds two entries rather than merging them.
	 */
	public void AddUsageData(String packageName, long bytesReceived, long bytesTransmitted) {
		DataUsage dataUsage = new DataUsage();
		dataUsage.PackageName = packageName;
		dataUsage.BytesReceived = bytesReceived;
		dataUsage.BytesTransmitted = bytesTransmitted;
		AppsUsageData.add(dataUsage);
	}
	
}
