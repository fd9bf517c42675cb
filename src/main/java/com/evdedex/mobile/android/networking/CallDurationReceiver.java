/*
 * Times a phone call and records its length on the current visit. A PHONE_STATE broadcast with the
 * off-hook state stores a start time in a static field, and a later idle broadcast turns the
 * elapsed time into seconds and sets it as the CALL_DURATION custom variable. Broadcasts count
 * only while the application is not destroyed, call deflection has been reported, and no duration
 * has been reported yet.
 */
package com.evdedex.mobile.android.networking;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.evdedex.mobile.android.LPMobileLog;
import com.evdedex.mobile.android.service.ApplicationLifecycleHandler;
import com.evdedex.mobile.android.service.visit.VisitService;

public class CallDurationReceiver extends BroadcastReceiver
{
	/**
	 * Static, so the start time is shared by every instance of this receiver between the off-hook
	 * and idle broadcasts.
	 */
	static long startTime;

	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		if(!ApplicationLifecycleHandler.isApplicationDestroyed() && VisitService.getCurrentVisit().isCallDeflectionReported() &&
				!VisitService.getCurrentVisit().isCallDeflectionDurationReported())
			if (action.equalsIgnoreCase("android.intent.action.PHONE_STATE"))
			{
				if(intent.getStringExtra("state").equals(TelephonyManager.EXTRA_STATE_OFFHOOK))
				{
					startTime = System.currentTimeMillis();
					if(LPMobileLog.isDebug())
						LPMobileLog.d("<CallDurationReceiver> CallDuration start time: " + startTime);
				}

				if(intent.getStringExtra("state").equals(TelephonyManager.EXTRA_STATE_IDLE))
				{
					long endTime = System.currentTimeMillis();
					// Integer division drops the milliseconds: 65,400 ms gives 65 seconds.
					long durationSec = (endTime - startTime) / 1000;
					// Marking the duration as reported makes the guard in onReceive reject later
					// broadcasts, so each visit records one duration.
					VisitService.getCurrentVisit().setCallDeflectionDurationReported(true);

					if(LPMobileLog.isDebug())
						LPMobileLog.d("<CallDurationReceiver> CallDuration end -  total time = " + durationSec);

					VisitService.setCustomVariable("CALL_DURATION", durationSec);
				}
			}
	}
}
