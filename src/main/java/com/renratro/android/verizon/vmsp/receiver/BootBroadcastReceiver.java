/*
 * Boot receiver that lets the base class handle the broadcast but gives its checkin, wakeup alarm,
 * per-boot-count, location, safe browsing and storage hooks empty bodies, so none of that work
 * runs from here. After the base handling, it starts the boot service with the given context.
 */
package com.renratro.android.verizon.vmsp.receiver;

import android.content.Context;
import android.content.Intent;

import com.renratro.android.common.receiver.BaseBootBroadcastReceiver;
import com.renratro.android.verizon.vmsp.service.BootService;

public class BootBroadcastReceiver extends BaseBootBroadcastReceiver {
	
	@Override
	protected void startCheckinService(Context context) {
	}

	@Override
	protected void scheduleWakeupAlarm(Context context) {
	}
	
	@Override
	    protected void onFirstBootAction(Context context) {
		}
	 @Override
	    protected void onSecondBootAction(Context context) {
		}
	 @Override
	    protected void onThirdBootAction(Context context) {
		}
	 @Override
	    protected void onFourthBootAction(Context context) {
		}
	 @Override
	    protected void onFifthBootAction(Context context) {
		}
	 @Override
		protected void startLocationService(Context context) {		    
		}
	 @Override
		protected void startSafeBrowsingService(Context context) {		    
		}
	 @Override
		protected void startStorageService(Context context) {			
		}
	 @Override
		public void onReceive(Context context, Intent intent) {
			// The boot service is started after the base handling for every intent received,
			// whatever its action.
			super.onReceive(context, intent);
			{ 
			BootService.startBootService(context);
			}
		}

}
