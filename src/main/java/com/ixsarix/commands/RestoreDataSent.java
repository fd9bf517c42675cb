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

	public CommandDispatcher send(final String token, ActivationState cancelToken, final CommandListener listener) {
		setField(Keys.t.toString(), token);
		CommandDispatcher dispatcher = new CommandDispatcher(context, false);
		dispatcher.addCommand(this);
		dispatcher.setListener(new CommandListener() {
			@Override
			public void onSuccess(Command[] commands, String reply) {
				// The reply is the data: saved to a file of the app's own, whose name the listener gets.
				String file = "restore_" + String.valueOf(token).replaceAll("\\W", "_");
				try {
					java.io.OutputStream out = context.openFileOutput(file, Context.MODE_PRIVATE);
					out.write(reply.getBytes(java.nio.charset.StandardCharsets.UTF_8));
					out.close();
				} catch (java.io.IOException e) {
					listener.onError(commands, CommandDispatcher.ERROR_SERVER);
					return;
				}
				listener.onSuccess(commands, file);
			}

			@Override
			public void onError(Command[] commands, int error) {
				listener.onError(commands, error);
			}
		});
		if (cancelToken.isCancelled()) {
			dispatcher.cancel();
		}
		dispatcher.dispatch();
		return dispatcher;
	}
}
