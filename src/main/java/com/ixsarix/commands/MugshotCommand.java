/*
 * Handles the SK command by broadcasting the snapshot intent to this app's own package when the
 * mugshot feature is on. A server command is then acked, with success equal to whether the feature
 * was on.
 */
package com.ixsarix.commands;

import android.content.Context;

import com.zenrivio.command.Command;
import com.zenrivio.command.FactoryAware;
import com.zenrivio.commandService.CommandDispatcher;
import com.ixsarix.dataStorage.WSFeatureConfig;
import com.ixsarix.utils.QuaveVexIntents;

/**
 * SK: takes a photo with the front camera (through the snapshot receiver).
 */
public class MugshotCommand extends WSBaseCommand {

	public static final FactoryAware FACTORY = new FactoryAware() {
		@Override
		public Command newInstance(Context context, String msg) {
			return new MugshotCommand(msg, context);
		}
	};

	protected MugshotCommand(String from, Context context) {
		super(from, context);
	}

	@Override
	public void execute() {
		boolean enabled = WSFeatureConfig.EMugshot.isEnabled(context);
		if (enabled) {
			// setPackage limits the broadcast to receivers in this app.
			context.sendBroadcast(QuaveVexIntents.SNAPSHOT_CLICK.getIntentObj(context).setPackage(context.getPackageName()));
		}
		// Only server commands get an answer; other directions send no reply.
		if (direction == Direction.INCOMING_FROM_SERVER) {
			setSuccess(enabled);
			direction = Direction.OUTGOING_SERVER_ACK;
			CommandDispatcher dispatcher = new CommandDispatcher(context, true);
			dispatcher.addListener(this);
			dispatcher.addCommand(this);
			dispatcher.dispatch();
		}
	}
}
