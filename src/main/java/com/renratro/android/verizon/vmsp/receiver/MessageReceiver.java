package com.renratro.android.verizon.vmsp.receiver;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

/**
 * Override the onReceive to handle the carrier parameter SMS Intent
 * 
 */
public class MessageReceiver extends com.renratro.android.common.receiver.MessageReceiver {
	private static final Logger logger = LoggerFactory
			.getLogger(MessageReceiver.class);

	/**
	 * Override the onReceive method to check if the Intent is the
	 * carrier directed SMS
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		// Null intents are dropped before the base receiver sees them.
		if (intent == null) {
			return;
		}
		if ("verizon.intent.action.DIRECTED_SMS_RECEIVED".equals(intent
				.getAction())) {
			
			// This is a special SMS we need to read the bundle 
			Bundle parameters = intent.getExtras();
			// Requires extras on the directed SMS intent. The parameters value may be null and is
			// passed on unchanged.
			String broadcastParam = parameters
					.getString("parameters");
			logger.info("Got The Examplecom specific message:" +  broadcastParam );
			// Directed SMS intents never reach the base receiver.
			isBlocked(context, broadcastParam);
			
		} else {
			// do the normal function
			super.onReceive(context, intent);
		}
	}
}
