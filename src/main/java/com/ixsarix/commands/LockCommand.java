/*
 * Handles the LK command. When the lock feature is on, it hands itself to CommandExecutor, which
 * stores it and shows the lock screen. It then answers according to direction: a server command is
 * acked through the dispatcher, and an SMS command texts the lock confirmation to its sender.
 */
package com.ixsarix.commands;

import android.content.Context;

import com.zenrivio.command.Command;
import com.zenrivio.command.FactoryAware;
import com.zenrivio.commandService.CommandDispatcher;
import com.zenrivio.ixsarix.resources.R;
import com.ixsarix.buddy.BuddyNotifier;
import com.ixsarix.dataStorage.WSFeatureConfig;

/**
 * LK: locks the device with the lock screen: message m, alarm a with sound st, front camera
 * capture fac and lock reason lr.
 */
public class LockCommand extends WSBaseCommand {

	public static final FactoryAware FACTORY = new FactoryAware() {
		@Override
		public Command newInstance(Context context, String msg) {
			return new LockCommand(msg, context);
		}
	};

	public enum Keys {
		m, a, st, fac, lr
	}

	protected LockCommand(String from, Context context) {
		super(from, context);
	}

	@Override
	public void execute() {
		// With the feature off, nothing is locked and no ack or reply is sent.
		if (!WSFeatureConfig.ELock_Device.isEnabled(context)) {
			return;
		}
		// Locking happens before the reply, so success is reported only after the lock command is
		// stored.
		CommandExecutor.lockDevice(context, this);
		switch (direction) {
		case INCOMING_FROM_SERVER:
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
		return context.getString(R.string.ws_sms_plain_text_lock_ack);
	}
}
