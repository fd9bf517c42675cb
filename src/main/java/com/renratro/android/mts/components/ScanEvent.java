package com.renratro.android.mts.components;

import android.content.Context;
import android.content.Intent;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * A health scan event, sent as a local broadcast of its action to the screens that listen.
 */
public class ScanEvent {
	private final Context context;
	private final String action;

	ScanEvent(Context context, String action) {
		this.context = context;
		this.action = action;
	}

	public void send() {
		LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(action));
	}
}
