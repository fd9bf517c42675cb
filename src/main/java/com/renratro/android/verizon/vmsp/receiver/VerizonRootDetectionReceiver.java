/*
 * Records the root status carried in a root detection intent once setup is complete, treating
 * missing extras as not rooted.
 */
package com.renratro.android.verizon.vmsp.receiver;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.renratro.android.app.util.ActionCounter;
import com.renratro.android.verizon.api.VZWRootDetectionReceiver;
import com.renratro.android.verizon.vmsp.common.NotificationUtil;
import com.renratro.android.verizon.vmsp.common.VerizonAppPrefs;

/**
 * Handle processing of root detection messages.
 * 
 */
public class VerizonRootDetectionReceiver extends VZWRootDetectionReceiver {

	@Override
	protected void onRootStatus(Context context, Intent intent) {
		VerizonAppPrefs prefs = (VerizonAppPrefs) VerizonAppPrefs.getInstance(context);
		if (prefs.isSetupComplete()) {
			boolean rooted = false;
			Bundle extras = intent.getExtras();
			// Marked as received before the extras are read, so an arrival is recorded even when
			// it carries no extras.
			prefs.setRootStatusReceived(true);
			if (null != extras) {
				rooted = extras.getBoolean("status");
			}
			// Only a change saves the flag, calls the ActionCounter callback and, when the status
			// becomes rooted, shows the notification; a repeated status does nothing more.
			if (rooted != prefs.isRooted()) {
				prefs.setRooted(rooted);
				
				ActionCounter.onRootStatusChanged(context);
				
				if (rooted) {
					NotificationUtil.showNotification(context, -1412776789);
				} 
			}
		}
	}
}
