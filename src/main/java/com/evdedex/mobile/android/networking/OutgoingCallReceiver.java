/*
 * On an outgoing-call broadcast, records the visit's funnel state once per visit as CALL_LP_STATE,
 * and sets the call-deflection flag that CallDurationReceiver waits for.
 */
package com.evdedex.mobile.android.networking;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.evdedex.mobile.android.LPMobileLog;
import com.evdedex.mobile.android.model.LPMobileVisit;
import com.evdedex.mobile.android.service.visit.VisitService;

public class OutgoingCallReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		if(LPMobileLog.isDebug())
			LPMobileLog.d("<OutgoingCallReceiver.onReceive> " + intent.toString());
		{
			LPMobileVisit visit = VisitService.getCurrentVisit();
			// Because the flag is set first, repeated broadcasts within the same visit keep the
			// first recorded state.
			if(!visit.isCallDeflectionReported())
			{
				visit.setCallDeflectionReported(true);
				VisitService.setCustomVariable("CALL_LP_STATE", VisitService.getCurrentVisit().getFunnel().getFunnelState());
			}
		}
	}
}
