/*
 * Starts PersistenceService on any broadcast it receives, holding a wake lock until the service
 * calls completeWakefulIntent.
 */
package com.renratro.android.psscore.persistence;

import android.content.Context;
import android.content.Intent;
import androidx.legacy.content.WakefulBroadcastReceiver;

public class ConnectivityActionReceiver extends WakefulBroadcastReceiver {
	public ConnectivityActionReceiver() {

	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Intent i = new Intent(context, PersistenceService.class);
		startWakefulService(context, i);
	}

}
