/*
 * A scheduler task whose run starts a new user update check on the shared data storage; the two
 * constructors differ only in the callback type.
 */
package com.ixsarix.taskScheduler;

import android.content.Context;

import com.zenrivio.commandService.JobCallback;
import com.zenrivio.commandService.WorkerCallback;
import com.ixsarix.core.UserUpdateCheck;
import com.ixsarix.dataStorage.DataStorage;

/**
 * Sends the user update (UU) again, after the server refused the last one.
 */
public class UserUpdateTask extends SchedulerTask {

	public UserUpdateTask(Context context, WorkerCallback callback) {
		super(context, callback);
	}

	public UserUpdateTask(Context context, JobCallback callback) {
		super(context, callback);
	}

	@Override
	protected void run() {
		// The cast to CommandListener picks that constructor overload for the null listener.
		new UserUpdateCheck(DataStorage.getInstance(context), context, (com.ixsarix.core.CommandListener) null).start();
	}
}
