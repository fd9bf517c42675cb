package com.ixsarix.core;

import android.content.Context;
import android.os.SystemClock;

import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;

import com.zenrivio.android.logging.Logger;
import com.zenrivio.command.Command;
import com.zenrivio.command.CommandManager;
import com.zenrivio.commands.Commands;
import com.zenrivio.network.NetworkError;
import com.zenrivio.utils.JobScheduler2;
import com.ixsarix.commands.HeartBeatCommand;
import com.ixsarix.core.services.WSCommandWorker;
import com.ixsarix.dataStorage.DataStorage;
import com.ixsarix.utils.QuaveVexJob;

/**
 * The heartbeat: an HB command to the command server, whose answer carries the commands that
 * wait for this device (the dispatcher runs them). The next heartbeat is scheduled after each one.
 */
public class HeartBeatTask {
	private static final String TAG = "HeartBeatTask";
	/** Between two heartbeats. */
	public static final long INTERVAL_MS = 6L * 60L * 60L * 1000L;

	private final Context context;
	/** Sends even when the last heartbeat is recent. */
	public boolean forceCall = false;

	public HeartBeatTask(Context context) {
		this.context = context.getApplicationContext();
	}

	/** A heartbeat through the command worker, soon. */
	public static void schedule(Context context) {
		schedule(context, 1000L, false);
	}

	private static void schedule(Context context, long delay, boolean force) {
		Data data = new Data.Builder().putBoolean("Force Heart Beat", force).build();
		JobScheduler2.schedule(context, WSCommandWorker.class, QuaveVexJob.START_HEART_BEAT.getId(), delay, false,
				true, ExistingWorkPolicy.REPLACE, data);
	}

	/** A heartbeat now, whenever the last one was. */
	public static void send(Context context) {
		HeartBeatTask task = new HeartBeatTask(context);
		task.forceCall = true;
		task.start();
	}

	public static void execute(Context context) {
		new HeartBeatTask(context).start();
	}

	public void start() {
		DataStorage storage = DataStorage.getInstance(context);
		long last = storage.getLastHeartbeat();
		if (!forceCall && last > 0L && SystemClock.elapsedRealtime() - last < INTERVAL_MS / 2) {
			Logger.d(TAG, "Heartbeat sent recently");
			return;
		}
		Command command = CommandManager.getInstance(context).createCommand(Commands.HB.toString());
		if (!(command instanceof HeartBeatCommand)) {
			return;
		}
		HeartBeatCommand hb = (HeartBeatCommand) command;
		hb.setListener(this);
		hb.execute();
	}

	public void onResponse(Context context, Command[] commands, String response, NetworkError error) {
		if (error == NetworkError.NO_ERROR) {
			DataStorage.getInstance(context).setLastHeartbeat(SystemClock.elapsedRealtime());
		} else {
			Logger.d(TAG, "Heartbeat failed: " + error);
		}
		schedule(context, INTERVAL_MS, false);
	}
}
