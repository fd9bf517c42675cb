package com.ixsarix.taskScheduler;

import android.content.Context;

import com.zenrivio.wsstorage.ConfigManager;
import com.ixsarix.core.SubscriptionCheck;

/**
 * Activation with no user step: marks it started and asks the command server for this device's
 * subscription, whose answer activates it.
 */
public class SilentActivationTask extends SchedulerTask {

	public SilentActivationTask(Context context) {
		super(context);
	}

	@Override
	protected void run() {
		ConfigManager.getInstance(context).setConfig("silent_activation_started", "true");
		SubscriptionCheck.check(context, false);
	}
}
