package com.renratro.android.common.receiver;

import android.content.BroadcastReceiver;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

/**
 * This broadcast receiver handles listening for the Doze Mode on/off events.
 */
public abstract class BaseIdleModeDozeReceiver extends BroadcastReceiver {
	protected static final Logger log = LoggerFactory.getLogger(BaseIdleModeDozeReceiver.class);

	/**
	 * Starts false, and nothing in this class changes it, so subclasses keep it current.
	 */
	protected boolean isDozing = false;
}
