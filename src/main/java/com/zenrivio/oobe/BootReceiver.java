/*
 * Listens for broadcasts and, on boot completion, resets the stored background registration flag;
 * the action of every broadcast it receives is logged at debug level.
 */
package com.zenrivio.oobe;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zenrivio.android.logging.Logger;
import com.zenrivio.registration.storage.RegistrationStorage;

/**
 * Clears the background registration flag when the device has booted.
 */
public final class BootReceiver extends BroadcastReceiver
{
    private static final String TAG = "BootReceiver";

    @Override
	public void onReceive(Context context, Intent intent)
    {
    	if (Logger.isLoggable(TAG, 3)) 
		{
			Logger.log(TAG, "onReceive called action :" + intent.getAction());
		}
        	
       	// Any other action leaves storage untouched; on boot the flag is cleared without checking
       	// its current value.
       	if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction()))
       	{
       		RegistrationStorage settings = RegistrationStorage.getInstance(context);
       		Logger.log(TAG, "onReceive set bg flag false on boot");
       		settings.setBackgroundRegistration(false);
       	}
    }
}
