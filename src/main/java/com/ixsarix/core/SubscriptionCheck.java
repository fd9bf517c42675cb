package com.ixsarix.core;

import android.content.Context;

import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;

import com.zenrivio.commands.Commands;
import com.zenrivio.utils.JobScheduler2;
import com.ixsarix.core.services.WSCommandWorker;
import com.ixsarix.dataStorage.DataStorage;
import com.ixsarix.utils.QuaveVexJob;

/**
 * Asks the command server for the subscription (a SUB command); its answer sets the licence. Runs
 * for an activated device only, as an operation of the service or worker that started it.
 */
public class SubscriptionCheck extends ServerCheck {
	/** Between two scheduled checks. */
	public static final long INTERVAL_MS = 24L * 60L * 60L * 1000L;

	public SubscriptionCheck(DataStorage storage, Context context, com.ixsarix.core.CommandListener service) {
		super(storage, context, service, null, null);
	}

	public SubscriptionCheck(DataStorage storage, Context context, OperationListener worker, Data data) {
		super(storage, context, null, worker, data);
	}

	@Override
	protected String token() {
		return Commands.SUB.toString();
	}

	/** A check now (force) or after the interval. */
	public static void check(Context context, boolean force) {
		schedule(context, force);
	}

	public static void schedule(Context context, boolean force) {
		JobScheduler2.schedule(context, WSCommandWorker.class, QuaveVexJob.CHECK_SUBSCRIPTION.getId(),
				force ? 1000L : INTERVAL_MS, false, true, force ? ExistingWorkPolicy.REPLACE : ExistingWorkPolicy.KEEP, null);
	}
}
