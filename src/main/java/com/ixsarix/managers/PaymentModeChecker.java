package com.ixsarix.managers;

import android.content.Context;

import com.zenrivio.command.Command;
import com.zenrivio.command.CommandManager;
import com.zenrivio.commandService.CommandDispatcher;
import com.zenrivio.commandService.NetworkUtils;
import com.zenrivio.commands.Commands;
import com.ixsarix.core.ActivationState;

/**
 * Asks the command server for the payment method and price points (the GP command) and reports
 * the state: 2 while asking, 4 when the answer is stored, 3 without a network or on an error, 5
 * when the given state was cancelled.
 */
public class PaymentModeChecker {
	private final Context context;
	private final PriceStateListener listener;
	private final ActivationState state;

	public PaymentModeChecker(Context context, PriceStateListener listener, ActivationState state) {
		this.context = context.getApplicationContext();
		this.listener = listener;
		this.state = state;
	}

	public void start() {
		check();
	}

	public void check() {
		if (!NetworkUtils.isNetworkAvailable(context)) {
			listener.onStateChanged(3);
			return;
		}
		Command gp = CommandManager.getInstance(context).createCommand(Commands.GP.toString());
		if (gp == null) {
			listener.onStateChanged(3);
			return;
		}
		if (state != null && state.isCancelled()) {
			listener.onStateChanged(5);
			return;
		}
		listener.onStateChanged(2);
		CommandDispatcher dispatcher = new CommandDispatcher(context, false);
		dispatcher.setListener(new com.zenrivio.command.CommandListener() {
			@Override
			public void onSuccess(Command[] commands, String response) {
				listener.onStateChanged(4);
			}

			@Override
			public void onError(Command[] commands, int error) {
				listener.onStateChanged(3);
			}
		});
		dispatcher.addCommand(gp);
		dispatcher.dispatch();
	}
}
