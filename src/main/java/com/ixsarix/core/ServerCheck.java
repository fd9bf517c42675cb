package com.ixsarix.core;

import android.content.Context;

import androidx.work.Data;

import com.zenrivio.android.logging.Logger;
import com.zenrivio.command.Command;
import com.zenrivio.command.CommandListener;
import com.zenrivio.command.CommandManager;
import com.zenrivio.commandService.CommandDispatcher;
import com.ixsarix.dataStorage.DataStorage;

/**
 * One request to the command server made as an operation of a service or worker, which is told
 * when it ends; the server's answer is run by the dispatcher.
 */
abstract class ServerCheck implements CommandListener {
	private final DataStorage storage;
	private final Context context;
	private final com.ixsarix.core.CommandListener service;
	private final OperationListener worker;
	private final Data data;

	ServerCheck(DataStorage storage, Context context, com.ixsarix.core.CommandListener service,
			OperationListener worker, Data data) {
		this.storage = storage;
		this.context = context.getApplicationContext();
		this.service = service;
		this.worker = worker;
		this.data = data;
	}

	protected abstract String token();

	public void start() {
		Command command = storage.isActivated() ? CommandManager.getInstance(context).createCommand(token()) : null;
		if (command == null) {
			ended();
			return;
		}
		command.setDirection(Command.Direction.OUTGOING_SERVER_CMD);
		CommandDispatcher dispatcher = new CommandDispatcher(context, true);
		dispatcher.addCommand(command);
		dispatcher.setListener(this);
		dispatcher.dispatch();
	}

	@Override
	public void onSuccess(Command[] commands, String response) {
		ended();
	}

	@Override
	public void onError(Command[] commands, int error) {
		Logger.d(getClass().getSimpleName(), "Not sent, error " + error);
		ended();
	}

	private void ended() {
		String tag = getClass().getSimpleName();
		if (service != null) {
			service.operationEnded(tag, token());
		}
		if (worker != null) {
			worker.operationEnded(tag, token(), data);
		}
	}
}
