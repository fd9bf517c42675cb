/*
 * Waits on its worker thread for a Wi-Fi, 4G or 3G connection, then hands the phone number change
 * to ActionCounter. The network is polled every ten seconds and the wait gives up after a little
 * over two minutes. Completion of the PHONE_NUMBER_CHANGE action is reported in a finally block,
 * so it is signalled even if the wait or the change handling throws.
 */
package com.renratro.android.common.service;

import android.app.IntentService;
import android.content.Intent;

import com.renratro.android.app.constants.Actions;
import com.renratro.android.app.util.ActionCounter;
import com.renratro.android.servicecommon.ama.util.NetworkUtil;

import java.util.concurrent.TimeUnit;

public class PhoneNumberChangeService extends IntentService
{
	public PhoneNumberChangeService()
	{
		super("PhoneNumberChangeService");
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		try
		{
			waitForNetwork(intent);

	    } finally {
	    	ActionCounter.actionCompleted(Actions.PHONE_NUMBER_CHANGE);
		} 

	}
	
	protected void waitForNetwork(Intent intent)
	{
		NetworkUtil networkUtil;
		// start time
		long startTime = System.currentTimeMillis();

		do
		{
			networkUtil = NetworkUtil.getNetworkConnectivity(getApplicationContext());
			// Only these three states end the wait early; any other connectivity value keeps
			// polling.
			if ( networkUtil == NetworkUtil.WIFI_CONNECTED
					|| networkUtil == NetworkUtil.FOUR_G_CONNECTED
                    || networkUtil == NetworkUtil.THREE_G_CONNECTED)
			{
				break;
			}

			// wait 10 seconds for a timeout of 2 minutes
			if ( System.currentTimeMillis() - startTime > TimeUnit.MINUTES.toMillis(2))
				break;

			try
			{
				// The loop checks the two-minute limit only between sleeps, so the total wait can
				// run up to one more ten-second interval past it.
				Thread.sleep(TimeUnit.SECONDS.toMillis(10));
			}
			catch(Exception e)
			{
			}
		}
		while (true);
		
        // This runs whether a connection was found or the time limit passed.
        ActionCounter.onPhoneNumberChanged(getApplicationContext());
        
	}

}
