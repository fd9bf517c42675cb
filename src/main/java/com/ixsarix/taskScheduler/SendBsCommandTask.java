/*
 * A scheduler task that sends one command built elsewhere; run marks it as outgoing to the server
 * and hands it to a new dispatcher, which sends it. Both constructors differ only in the callback
 * type.
 */
package com.ixsarix.taskScheduler;

import android.content.Context;

import com.zenrivio.command.Command;
import com.zenrivio.commandService.CommandDispatcher;
import com.zenrivio.commandService.JobCallback;
import com.zenrivio.commandService.WorkerCallback;

/**
 * Sends a purchase (BS command) to the command server again.
 */
public class SendBsCommandTask extends SchedulerTask {
	private final Command command;

	public SendBsCommandTask(Context context, WorkerCallback callback, Command command) {
		super(context, callback);
		this.command = command;
	}

	public SendBsCommandTask(Context context, JobCallback callback, Command command) {
		super(context, callback);
		this.command = command;
	}

	@Override
	protected void run() {
		// The direction is overwritten before the command is queued, whatever it held when the
		// task was built.
		command.setDirection(Command.Direction.OUTGOING_SERVER_CMD);
		CommandDispatcher dispatcher = new CommandDispatcher(context, true);
		dispatcher.addCommand(command);
		dispatcher.send();
	}
}
