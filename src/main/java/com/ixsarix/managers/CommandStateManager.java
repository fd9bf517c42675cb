package com.ixsarix.managers;

import android.content.Context;

import com.zenrivio.command.Command;
import com.zenrivio.command.CommandListener;
import com.zenrivio.commandService.CommandDispatcher;
import com.zenrivio.commandService.NetworkUtils;

import java.nio.charset.StandardCharsets;

/**
 * Sends a command to the command server and keeps the state of the exchange for a screen that
 * may come and go meanwhile: 0 idle, 11 sending, 12 no network or no answer, 13 success, 14 the
 * answer judged an error. The listener is told of each state.
 */
public class CommandStateManager {
	private final Context context;
	private final CommandResponseListener responseListener;
	private volatile PriceStateListener listener;
	private volatile int state = 0;

	public CommandStateManager(Context context, PriceStateListener listener, CommandResponseListener responseListener) {
		this.context = context.getApplicationContext();
		this.listener = listener;
		this.responseListener = responseListener;
	}

	public void setListener(PriceStateListener listener) {
		this.listener = listener;
	}

	public int getState() {
		return state;
	}

	/** background: the dispatcher sends from its worker rather than at once. */
	public void sendCommand(Command command, boolean background) {
		if (!NetworkUtils.isNetworkAvailable(context)) {
			setState(12);
			return;
		}
		setState(11);
		CommandDispatcher dispatcher = new CommandDispatcher(context, background);
		dispatcher.setListener(new CommandListener() {
			@Override
			public void onSuccess(Command[] commands, String response) {
				for (Command sent : new Command[] {command}) {
					byte[] bytes = response.getBytes(StandardCharsets.UTF_8);
					sent.length = Math.min(bytes.length, sent.buffer.length);
					System.arraycopy(bytes, 0, sent.buffer, 0, sent.length);
				}
				setState(responseListener.onCommandResponse(context, response, commands) ? 13 : 14);
			}

			@Override
			public void onError(Command[] commands, int error) {
				setState(12);
			}
		});
		dispatcher.addCommand(command);
		dispatcher.dispatch();
	}

	private void setState(int newState) {
		state = newState;
		PriceStateListener l = listener;
		if (l != null) {
			l.onStateChanged(newState);
		}
	}
}
