package com.renratro.android.pss.report.appusage;

import java.util.concurrent.ConcurrentHashMap;

/**
 * One of the three POCO classes needed by the AppUsage datacollector.
 * The other two are AppUsageReport, a container for AppUsage records by
 * time window, and AppUsageChangedReceiver, a BroadCast Receiver
 * that listens for changes of active user application.
 *
 */
public class AppUsage  implements java.io.Serializable 
{
	public AppUsage() {
		AppUsageStatsByAppIdentifier = new ConcurrentHashMap<String, Item>();
	}
	
	/**
	 * putIfAbsent keeps a single Item per key even when calls overlap; the spare Item is dropped
	 * when one already exists. Two calls for one key with 5 and 7 seconds give TimesUsed 2 and
	 * UsageDurationInSecs 12.
	 */
	public void UpdateApplicationUsage(String key, long secondsUsed) {
		Item temp = new Item();
		
		Item root = AppUsageStatsByAppIdentifier.putIfAbsent(key, temp);
		
		if (root != null) {
			temp = root;
		}
	
		temp.TimesUsed++;
		
		temp.UsageDurationInSecs += secondsUsed;
	}

	public static class Item implements java.io.Serializable
	{
		public Item() {
			TimesUsed = 0;
			UsageDurationInSecs = 0;
		}
		
		public int TimesUsed;
		public long UsageDurationInSecs;
	}

	/// <summary>
	/// A concurrent dictionary for storing usage by application.
	/// </summary>
	public ConcurrentHashMap<String, Item> AppUsageStatsByAppIdentifier;
}
