/*
 * Sends one CLU command to the command server when the CLU configuration flag is on. Otherwise, or
 * when the command manager yields no command, it does nothing.
 */
package com.ixsarix.taskScheduler;

import android.content.Context;

import com.zenrivio.command.Command;
import com.zenrivio.command.CommandManager;
import com.zenrivio.commandService.CommandDispatcher;
import com.zenrivio.commandService.JobCallback;
import com.zenrivio.commandService.WorkerCallback;
import com.zenrivio.commands.Commands;
import com.zenrivio.wsstorage.ConfigManager;

/**
 * Asks the command server for a client update (CLU), when client updates are on.
 */
public class ClientUpdateTask extends SchedulerTask {

	public ClientUpdateTask(Context context, WorkerCallback callback) {
		super(context, callback);
	}

	public ClientUpdateTask(Context context, JobCallback callback) {
		super(context, callback);
	}

	@Override
	protected void run() {
		if (!ConfigManager.getInstance(context).getBoolConfig(ConfigManager.Configuration.CLU_ENABLED)) {
			return;
		}
		Command clu = CommandManager.getInstance(context).createCommand(Commands.CLU.toString());
		if (clu != null) {
			// Set before the command is added, so it is queued with the outgoing direction; it
			// then leaves through send(), where the GP check uses dispatch().
			clu.setDirection(Command.Direction.OUTGOING_SERVER_CMD);
			CommandDispatcher dispatcher = new CommandDispatcher(context, true);
			dispatcher.addCommand(clu);
			dispatcher.send();
		}
	}
}
