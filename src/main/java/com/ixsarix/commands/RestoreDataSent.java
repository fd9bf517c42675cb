package com.ixsarix.commands;

import android.content.Context;

import com.zenrivio.command.Command;
import com.zenrivio.command.FactoryAware;
import com.zenrivio.command.CommandListener;
import com.zenrivio.commandService.CommandDispatcher;
import com.ixsarix.core.ActivationState;

/**
 * RESTOREDATASENT: fetches the backed-up data named by the token of a RESTORE answer; the
 * listener is given the file that the data is saved in.
 */
public class RestoreDataSent extends WSBaseCommand {

	public static final FactoryAware FACTORY = new FactoryAware() {
		@Override
		public Command newInstance(Context context, String msg) {
			return new RestoreDataSent(msg, context);
		}
	};

	public enum Keys {
		t
	}

	protected RestoreDataSent(String from, Context context) {
		super(from, context);
		direction = Direction.OUTGOING_SERVER_CMD;
	}

	public CommandDispatcher send(String token, ActivationState cancelToken, CommandListener listener) {
		setField(Keys.t.toString(), token);
		CommandDispatcher dispatcher = new CommandDispatcher(context, false);
		dispatcher.addCommand(this);
		dispatcher.setListener(listener);
		if (cancelToken.isCancelled()) {
			dispatcher.cancel();
		}
		dispatcher.dispatch();
		return dispatcher;
	}
}
