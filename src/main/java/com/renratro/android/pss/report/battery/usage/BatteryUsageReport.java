/*
 * Bundles one battery usage report: per-process entries, battery history items, power totals, time
 * on battery, battery capacity, the report's start and end times and a first-report flag. The
 * report is sent under the listener path "android-batteryusage" and stored under the key
 * "batteryusage".
 */
package com.renratro.android.pss.report.battery.usage;

import com.renratro.android.pss.report.battery.sampling.stats.BatteryProcessInfo;
import com.renratro.android.pss.report.battery.sampling.stats.BatteryStatusItem;
import com.renratro.psscore.datacollection.SharedEntity;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class BatteryUsageReport extends SharedEntity {	
	private static final long serialVersionUID = 3831687238677799011L;
	
	@Override
	public String getListenerUrlPath() {
		return "android-batteryusage";
	}
	
	/**
	 * Both lists start empty rather than null, so items can be appended at once. Every other field
	 * keeps its Java default until the caller sets it.
	 */
	public List<BatteryProcessInfo> BatteryProcessInfoList = new ArrayList<BatteryProcessInfo>();
	public List<BatteryStatusItem> BatteryHistoryItemsList = new ArrayList<BatteryStatusItem>();	
	public double TotalPowerConsumedInMAs, ComputedPower;	
	public long DurationOnBatteryInMs;
	public int StatsType;
	public double BatteryCapacityInMAh;
	public Date ReportStartTime, ReportEndTime;
	public boolean IsFirstReport;
	@Override
	public String getKey() {
		return "batteryusage";
	}
}
