/*
 * Handles ULK. CommandExecutor clears the lock flags and starts the unlock service. A server
 * command is then acked as successful, and an SMS command gets the unlock confirmation text.
 */
package com.ixsarix.commands;

import android.content.Context;

import com.zenrivio.command.Command;
import com.zenrivio.command.FactoryAware;
import com.zenrivio.commandService.CommandDispatcher;
import com.zenrivio.ixsarix.resources.R;
import com.ixsarix.buddy.BuddyNotifier;

/**
 * ULK: takes the lock screen away.
 */
public class UnlockCommand extends WSBaseCommand {

	public static final FactoryAware FACTORY = new FactoryAware() {
		@Override
		public Command newInstance(Context context, String msg) {
			return new UnlockCommand(msg, context);
		}
	};

	protected UnlockCommand(String from, Context context) {
		super(from, context);
	}

	@Override
	public void execute() {
		// Unlock runs for every direction, with no feature check, before any reply.
		CommandExecutor.unlockDevice(context);
		switch (direction) {
		case INCOMING_FROM_SERVER:
			// Success is always reported, because unlockDevice returns no result to check.
			setSuccess(true);
			direction = Direction.OUTGOING_SERVER_ACK;
			CommandDispatcher dispatcher = new CommandDispatcher(context, true);
			dispatcher.addListener(this);
			dispatcher.addCommand(this);
			dispatcher.dispatch();
			break;
		case INCOMING_PLAIN_TEXT:
			BuddyNotifier.notifyBuddies(getAckText(), senderNumber, context, false);
			break;
		default:
			break;
		}
	}

	@Override
	protected String getAckText() {
		return context.getString(R.string.ws_sms_plain_text_unlock_ack);
	}
}
