/*
 * Shared entity under the key networkusage, sent to android-networkusage, carrying device
 * identity, a since-time and per-package entries built from database usage records.
 */
package com.renratro.android.pss.report.networkusage;

import com.renratro.psscore.datacollection.SharedEntity;

import java.util.ArrayList;
import java.util.List;

public class NetworkUsageReport extends SharedEntity {

	private static final long serialVersionUID = -6838345258738112690L;

	public String OSVersion;

	public String DeviceMake;

	public String DeviceModel;

	public String AnonymousId;

	public long SinceTime;

	public List<NetworkUsage> AppsUsageData = new ArrayList<NetworkUsage>();

	@Override
	public String getListenerUrlPath() {
		return "android-networkusage";
	}

	@Override
	public String getKey() {
		return "networkusage";
	}

	/**
	 * Copies both names and all six counters from a database record into a new entry and appends
	 * it, with each zero counter turned into null by optLong.
	 */
	public void addUsageData(NetworkUsageDatabase.UsageRecord usageRecord) {
		NetworkUsage usage = new NetworkUsage();
		usage.PackageName = usageRecord.packageName;
		usage.ApplicationName = usageRecord.applicationName;
		usage.MobileBytesReceived = optLong(usageRecord.mobileBytesReceived);
		usage.MobileBytesTransmitted = optLong(usageRecord.mobileBytesTransmitted);
		usage.WifiBytesReceived = optLong(usageRecord.wifiBytesReceived);
		usage.WifiBytesTransmitted = optLong(usageRecord.wifiBytesTransmitted);
		usage.OtherBytesReceived = optLong(usageRecord.otherBytesReceived);
		usage.OtherBytesTransmitted = optLong(usageRecord.otherBytesTransmitted);
		AppsUsageData.add(usage);
	}

	/**
	 * Boxes the value but maps 0 to null; for example 0 gives null, while 512 gives 512 and
	 * negative values pass through unchanged.
	 */
	private Long optLong(long value) {
		return value == 0 ? null : value;
	}
}
