/*
 * A background service named MessengerService whose worker thread receives intents but takes no
 * action on them.
 */
package com.renratro.android.common.service;

import android.app.IntentService;
import android.content.Intent;

public class GlobalMessengerService extends IntentService
{
	
	public GlobalMessengerService()
	{
		super("MessengerService");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
	}
}
