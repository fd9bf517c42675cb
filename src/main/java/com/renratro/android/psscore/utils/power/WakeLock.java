/*
 * Wraps a platform wake lock. Acquire, release, the reference-counting setting and the held query
 * are all passed on to it. The wrapper also keeps its own count of acquire and release calls.
 * After each acquire and release it logs a line and sends an analytics event with the key, that
 * count and the cached reference-counted flag.
 */
package com.renratro.android.psscore.utils.power;

import android.os.PowerManager;

import com.renratro.android.psscore.analytics.Analytics;
import com.renratro.android.util.analytics.AnalyticsParam;
import com.renratro.psscore.analytics.AnalyticsDispatcher;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

public class WakeLock
{
	final AnalyticsDispatcher	mReportsAnalytics	= Analytics.Instance.createDispatcher("MonitoredWakeLock");
	private PowerManager.WakeLock	mWakeLock;
	/**
	 * Goes up on each acquire and down on each release whatever the reference-counting mode, so
	 * two acquires and one release report 1.
	 */
	private int						mReferences;
	private String					mKey;
	/**
	 * Java defaults this to false, and only setReferenceCounted changes it.
	 */
	private boolean					mIsReferenceCounted;
	
	private static final Logger		logger				= LoggerFactory.getLogger(WakeLock.class);
	
	public WakeLock(PowerManager powerManager, int wakeFlags, String entityId)
	{
		// entityId is both the platform lock's tag and the key shown in logs and events.
		mWakeLock = powerManager.newWakeLock(wakeFlags, entityId);
		mReferences = 0;
		mKey = entityId;
	}
	
	public void acquire()
	{
		// The platform lock is acquired before the count changes, so an exception from it leaves
		// mReferences as it was.
		mWakeLock.acquire();
		mReferences++;
		
		logger.info("MonitoredWakeLock acquire, key:" + mKey + ", References:" + mReferences + ", IsReferenceCounted:" + mIsReferenceCounted);
		mReportsAnalytics.dispatch("Aquire", new AnalyticsParam[] {
				new AnalyticsParam("Key", mKey),
				new AnalyticsParam("References", mReferences),
				new AnalyticsParam("IsReferenceCounted", mIsReferenceCounted) });
	}
	
	public void release()
	{
		mWakeLock.release();
		mReferences--;
		
		logger.info("MonitoredWakeLock release, key:" + mKey + ", References:" + mReferences + ", IsReferenceCounted:" + mIsReferenceCounted);
		mReportsAnalytics.dispatch("Release", new AnalyticsParam[] {
				new AnalyticsParam("Key", mKey),
				new AnalyticsParam("References", mReferences),
				new AnalyticsParam("IsReferenceCounted", mIsReferenceCounted) });
	}
	
	public void setReferenceCounted(boolean value)
	{
		mWakeLock.setReferenceCounted(value);
		// Cached here so getReferenceCounted can answer without asking the platform lock.
		mIsReferenceCounted = value;
	}
	
	public boolean getReferenceCounted()
	{
		return mIsReferenceCounted;
	}
	
	public boolean isHeld()
	{
		// Asks the platform lock directly instead of deriving the answer from mReferences.
		return mWakeLock.isHeld();
	}
}
