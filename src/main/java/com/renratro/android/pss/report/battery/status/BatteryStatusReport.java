/*
 * Holds the battery status items for one report, which is sent under the listener path
 * "android-batterystatus" and stored under the key "batterystatus".
 */
package com.renratro.android.pss.report.battery.status;

import com.renratro.android.pss.report.battery.sampling.stats.BatteryStatusItem;
import com.renratro.psscore.datacollection.SharedEntity;

import java.util.ArrayList;
import java.util.List;

public class BatteryStatusReport  extends SharedEntity {
	private static final long serialVersionUID = 6350363093019814975L;
	
	@Override
	public String getListenerUrlPath() {
		return "android-batterystatus";
	}
	
	/**
	 * The list starts empty rather than null, so callers can add items to it without a null check.
	 */
	public List<BatteryStatusItem> BatteryStatusItems = new ArrayList<BatteryStatusItem>();	
	@Override
	public String getKey() {
		return "batterystatus";
	}
}
