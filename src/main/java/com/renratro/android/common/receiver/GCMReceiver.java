package com.renratro.android.common.receiver;

import android.content.Context;

import com.renratro.android.common.service.GCMIntentService;
import com.renratro.android.util.locator.ServiceLocator;
import com.google.android.gcm.GCMBroadcastReceiver;

public class GCMReceiver extends GCMBroadcastReceiver {

	@Override
	protected String getGCMIntentServiceClassName(Context context) {
		// The GCM library starts the service named here, so the registered GCMIntentService class
		// handles messages.
		return ServiceLocator.getInstance().getImplClass(GCMIntentService.class).getCanonicalName();
	}
}
