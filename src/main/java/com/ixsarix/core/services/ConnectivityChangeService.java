package com.ixsarix.core.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.zenrivio.commandService.NetworkUtils;
import com.zenrivio.utils.JobScheduler2;
import com.ixsarix.commands.CommandExecutor;
import com.ixsarix.core.QuaveVexSystemIntentReceiver;
import com.ixsarix.dataStorage.DataStorage;
import com.ixsarix.utils.QuaveVexIntents;
import com.ixsarix.utils.QuaveVexJob;

/**
 * Back online: an activated device runs what waited for the network (the heartbeat, pending
 * commands). A SIM state change is handed to the SMS and connection worker.
 */
public class ConnectivityChangeService extends Service {

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && QuaveVexIntents.ACTION_SIM_STATE_CHANGED.toString().equals(intent.getAction())) {
			JobScheduler2.schedule(this, SMSAndConnectionWorker.class, QuaveVexJob.ACTION_SIM_STATE_CHANGED.getId(), 1000L, false, false);
		} else if (NetworkUtils.isNetworkAvailable(this) && DataStorage.getInstance(this).isActivated()) {
			CommandExecutor.executePending(this);
			QuaveVexSystemIntentReceiver.runInitSafely(this);
		}
		stopSelf(startId);
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
