package com.ixsarix.commands;

import android.content.Context;

import com.zenrivio.command.Command;
import com.zenrivio.command.FactoryAware;

/**
 * RESTORECOUNT: asks the server how much it holds of each type flagged "1" (c contacts,
 * m messages, a calendar); the server answers with a RESTORE command that carries the counts.
 */
public class RestoreCountCommand extends WSBaseCommand {

	public static final FactoryAware FACTORY = new FactoryAware() {
		@Override
		public Command newInstance(Context context, String msg) {
			return new RestoreCountCommand(msg, context);
		}
	};

	public enum Keys {
		c, m, a
	}

	protected RestoreCountCommand(String from, Context context) {
		super(from, context);
		direction = Direction.OUTGOING_SERVER_CMD;
	}

	@Override
	public void populateDefaults() {
		for (Keys key : Keys.values()) {
			setField(key.toString(), "0");
		}
	}
}
